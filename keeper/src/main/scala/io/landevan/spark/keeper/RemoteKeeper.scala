/*
 * Adapts the core Keeper interface to the remote coordinator. Each method builds a protobuf
 * request from its arguments, sends it through the blocking proxy, and converts the reply into
 * Scala values. beginWrite and beginOptimization return handles that keep the server-assigned id.
 * Each handle sends its matching end request through the enclosing keeper's proxy, so it goes over
 * the same channel that stop() shuts down. RemoteKeeperFactory builds the keeper from the host and
 * port settings.
 */
package io.landevan.spark.keeper

import io.landevan.core.keeper.Keeper
import io.landevan.core.keeper.KeeperFactory
import io.landevan.core.keeper.Optimization
import io.landevan.core.keeper.Write
import io.landevan.keeper.protocol.AnnounceRequest
import io.landevan.keeper.protocol.BeginOptimizationRequest
import io.landevan.keeper.protocol.BeginWriteRequest
import io.landevan.keeper.protocol.EndOptimizationRequest
import io.landevan.keeper.protocol.EndWriteRequest

import java.util.concurrent.TimeUnit
import scala.collection.JavaConverters._

/**
 * Keeper which connects to remote Landevan coordinator to perform operations.
 *
 * @param proxy the proxy to gRPC stub
 */
private[keeper] class RemoteKeeper(private val proxy: LandevanKeeperBlockingStubProxy)
    extends Keeper {

  override def beginWrite(indexId: String, revision: Long): Write = {
    val request = BeginWriteRequest
      .newBuilder()
      .setIndexId(indexId)
      .setRevision(revision)
      .build()
    val response = proxy.beginWrite(request)
    // Converting the announced cube list to a Set collapses any duplicate ids. The write id is
    // kept so that end() can name this write.
    RemoteWrite(response.getWriteId, response.getAnnouncedCubeIdList.asScala.toSet)
  }

  override def announce(indexId: String, revision: Long, cubes: Seq[String]): Unit = {
    val request = AnnounceRequest
      .newBuilder()
      .addAllCubeId(cubes.asJava)
      .setIndexId(indexId)
      .setRevision(revision)
      .build()
    // The response is dropped, so the overwritable cubes it reports never reach the caller.
    proxy.announce(request)
  }

  /**
   * The default cubeLimit of Integer.MAX_VALUE sends the largest possible limit, so in effect the
   * server is asked for every cube it would offer.
   */
  override def beginOptimization(
      indexId: String,
      revision: Long,
      cubeLimit: Integer = Integer.MAX_VALUE): Optimization = {
    val request = BeginOptimizationRequest
      .newBuilder()
      .setIndexId(indexId)
      .setRevision(revision)
      .setCubeLimit(cubeLimit)
      .build()
    val response = proxy.beginOptimization(request)
    RemoteOptimization(response.getOptimizationId, response.getCubeIdList.asScala.toSet)
  }

  override def stop(): Unit = {
    // shutdown rejects new calls but lets pending ones finish. awaitTermination then waits at most
    // 5 seconds, and its boolean result is ignored, so stop() returns even if calls are still
    // running.
    proxy.channel.shutdown()
    proxy.channel.awaitTermination(5, TimeUnit.SECONDS)
  }

  private case class RemoteOptimization(id: String, cubesToOptimize: Set[String])
      extends Optimization {

    /**
     * Sends the optimization id together with the cubes the caller reports as replicated. The
     * server's response is ignored.
     */
    override def end(replicatedCubes: Set[String]): Unit = {
      val request = EndOptimizationRequest
        .newBuilder()
        .setOptimizationId(id)
        .addAllCubeId(replicatedCubes.asJava)
        .build()
      proxy.endOptimization(request)
    }

  }

  private case class RemoteWrite(id: String, announcedCubes: Set[String]) extends Write {

    /**
     * Only the write id is sent, and the response is ignored.
     */
    override def end(): Unit = {
      val request = EndWriteRequest
        .newBuilder()
        .setWriteId(id)
        .build()
      proxy.endWrite(request)
    }

  }

}

/**
 * RemoteKeeper factory
 */
final class RemoteKeeperFactory extends KeeperFactory {

  /**
   * Both keys are required. A missing key throws NoSuchElementException from Map.apply, and a
   * non-numeric port throws NumberFormatException from toInt.
   */
  override def createKeeper(config: Map[String, String]): Keeper = {
    val host = config("spark.landevan.keeper.host")
    val port = config("spark.landevan.keeper.port").toInt
    val proxy = new LandevanKeeperBlockingStubProxyImpl(host, port)
    new RemoteKeeper(proxy)
  }

}
