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
import io.landevan.spark.keeper.shaded.io.grpc.ManagedChannel

/**
 * Proxy of the Landevan blocking stub.
 */
private[keeper] trait LandevanKeeperBlockingStubProxy {

  /**
   * Starts to write a space revision identified by identifier. Multiple simultaneous writes to the
   * same space are allowed. The operation returns the write identifier and the set of announced
   * cubes. The announced cubes are the set of cubes which have been requested to be overwriten by
   * concurrent optimization processes. The writer must rewrite the data in the announced cubes to
   * ensure those optimization processes are not overwritten.
   *
   * @param request the begin write request
   * @return the response
   */
  def beginWrite(request: BeginWriteRequest): BeginWriteResponse

  /**
   * Ends a started write identified by the write identifier. Ending a write makes its changes
   * applicable to the space if the data has been stored successfully. Otherwise the revision
   * becomes invalid; rollbacks the committed changes and deletes the possibly stored data. In
   * result either way the write request must be started again.
   *
   * @param request the end write request
   * @return the response
   */
  def endWrite(request: EndWriteRequest): EndWriteResponse

  /**
   * Announces a set of cubes to be overwritten by the write identified by the write identifier.
   * The overwritten cubes are expected to be removed afterwards. The operation returns the
   * overwritable cubes; successfully announced and not overwritten yet.
   *
   * @param request the announce request
   * @return the response
   */
  def announce(request: AnnounceRequest): AnnounceResponse

  /**
   * Starts an optimization for the cubes with the highest priorities in the space revision. The
   * response contains set of cubes to be optimized whose size may be limited by user. The other
   * clients will not receive overlapping cubes to optimize.
   *
   * @param request the begin optimization request
   * @return the response
   */
  def beginOptimization(request: BeginOptimizationRequest): BeginOptimizationResponse

  /**
   * Ends a started optimization identified by the optimization identifier. Ending an optimization
   * makes its changes applicable to the space if the optimization has been successful. Otherwise
   * the revision becomes invalid; rollbacks all the committed changes and removes optimization
   * results from the storage. In result either way the optimization request must be started
   * again.
   *
   * @param request the end optimization request
   * @return the response
   */
  def endOptimization(request: EndOptimizationRequest): EndOptimizationResponse

  /**
   * Gets the GRPC channel in use.
   *
   * @return the GRPC channel in use
   */
  def channel: ManagedChannel
}
