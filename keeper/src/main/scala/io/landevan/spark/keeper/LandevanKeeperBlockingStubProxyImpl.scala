/*
 * Opens a plaintext gRPC channel to the given host and port when constructed, and forwards each of
 * the five keeper calls unchanged to a blocking stub over that channel. Each call waits for the
 * server's reply and returns it. The channel is exposed so that its owner can shut it down.
 */
package io.landevan.spark.keeper

import io.landevan.keeper.protocol.AnnounceRequest
import io.landevan.keeper.protocol.AnnounceResponse
import io.landevan.keeper.protocol.BeginOptimizationRequest
import io.landevan.keeper.protocol.BeginOptimizationResponse
import io.landevan.keeper.protocol.BeginWriteRequest
import io.landevan.keeper.protocol.BeginWriteResponse
import io.landevan.keeper.protocol.EndOptimizationRequest
import io.landevan.keeper.protocol.EndOptimizationResponse
import io.landevan.keeper.protocol.EndWriteRequest
import io.landevan.keeper.protocol.EndWriteResponse
import io.landevan.keeper.protocol.LandevanKeeperGrpc
import io.landevan.spark.keeper.shaded.io.grpc._

/**
 * Implementation of the proxy delegating on the GRPC stub.
 *
 * @param host the server host,
 * @param port the server port.
 */
private[keeper] class LandevanKeeperBlockingStubProxyImpl(host: String, port: Int)
    extends LandevanKeeperBlockingStubProxy {

  // Registers the shaded Netty transport before the channel is built, since
  // ManagedChannelBuilder.forAddress looks up its transport provider in the default registry. This
  // runs again for every instance constructed.
  ManagedChannelRegistry.getDefaultRegistry.register(new shaded.io.grpc.netty.NettyChannelProvider)

  /**
   * The channel is built eagerly without TLS, so creating the proxy fixes the target address.
   */
  override val channel: ManagedChannel = ManagedChannelBuilder
    .forAddress(host, port)
    .usePlaintext()
    .build()

  /**
   * Every stub call blocks the calling thread until the server answers or the call fails.
   */
  private val stub: LandevanKeeperGrpc.LandevanKeeperBlockingStub =
    LandevanKeeperGrpc.newBlockingStub(this.channel)

  override def beginWrite(request: BeginWriteRequest): BeginWriteResponse =
    this.stub.beginWrite(request)

  override def endWrite(request: EndWriteRequest): EndWriteResponse =
    this.stub.endWrite(request)

  override def announce(request: AnnounceRequest): AnnounceResponse =
    this.stub.announce(request)

  override def beginOptimization(
      request: BeginOptimizationRequest): BeginOptimizationResponse =
    this.stub.beginOptimization(request)

  override def endOptimization(request: EndOptimizationRequest): EndOptimizationResponse =
    this.stub.endOptimization(request)

}
