// Stand-in for the Landevan keeper server: coordinates writes and optimizations of each index
// revision in memory, over the keeper protocol, on loopback.
package io.landevan.keeper

import io.grpc.Status
import io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import io.landevan.keeper.protocol._

import java.net.{InetAddress, InetSocketAddress}
import java.util.UUID
import scala.collection.JavaConverters._
import scala.collection.mutable

/** Serves on the given loopback port (0 picks a free one) until stop(). */
final class KeeperServer(requestedPort: Int) {

  private val server = NettyServerBuilder
    .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort))
    .addService(new KeeperServer.Service)
    .build()
    .start()

  def port: Int = server.getPort

  def stop(): Unit = server.shutdownNow()

  def awaitTermination(): Unit = server.awaitTermination()
}

object KeeperServer {

  def main(args: Array[String]): Unit = new KeeperServer(args(0).toInt).awaitTermination()

  private class Service extends LandevanKeeperGrpc.LandevanKeeperImplBase {
    // Per (index id, revision): the announced cubes, in the order of their first announcement.
    private val announced = mutable.Map[(String, Long), mutable.LinkedHashSet[String]]()
    private val writes = mutable.Set[String]()
    // Open optimizations: their revision and the cubes they hold.
    private val optimizations = mutable.Map[String, ((String, Long), Seq[String])]()

    private def cubes(key: (String, Long)) = announced.getOrElseUpdate(key, mutable.LinkedHashSet())

    private def reply[T](observer: StreamObserver[T])(answer: => T): Unit =
      try {
        observer.onNext(synchronized(answer))
        observer.onCompleted()
      } catch {
        case e: NoSuchElementException =>
          observer.onError(Status.NOT_FOUND.withDescription(e.getMessage).asException())
      }

    private def newId() = UUID.randomUUID().toString

    override def announce(r: AnnounceRequest, o: StreamObserver[AnnounceResponse]): Unit =
      reply(o) {
        cubes((r.getIndexId, r.getRevision)) ++= r.getCubeIdList.asScala
        AnnounceResponse.getDefaultInstance
      }

    override def beginWrite(r: BeginWriteRequest, o: StreamObserver[BeginWriteResponse]): Unit =
      reply(o) {
        val id = newId()
        writes += id
        BeginWriteResponse.newBuilder().setWriteId(id)
          .addAllAnnouncedCubeId(cubes((r.getIndexId, r.getRevision)).toSeq.asJava).build()
      }

    override def endWrite(r: EndWriteRequest, o: StreamObserver[EndWriteResponse]): Unit =
      reply(o) {
        if (!writes.remove(r.getWriteId)) throw new NoSuchElementException(s"write ${r.getWriteId}")
        EndWriteResponse.getDefaultInstance
      }

    override def beginOptimization(
        r: BeginOptimizationRequest,
        o: StreamObserver[BeginOptimizationResponse]): Unit =
      reply(o) {
        val key = (r.getIndexId, r.getRevision)
        val held = optimizations.values.collect { case (`key`, held) => held }.flatten.toSet
        val taken = cubes(key).toSeq.filterNot(held).take(r.getCubeLimit)
        val id = newId()
        optimizations(id) = (key, taken)
        BeginOptimizationResponse.newBuilder().setOptimizationId(id)
          .addAllCubeId(taken.asJava).build()
      }

    override def endOptimization(
        r: EndOptimizationRequest,
        o: StreamObserver[EndOptimizationResponse]): Unit =
      reply(o) {
        val (key, _) = optimizations.remove(r.getOptimizationId)
          .getOrElse(throw new NoSuchElementException(s"optimization ${r.getOptimizationId}"))
        cubes(key) --= r.getCubeIdList.asScala
        EndOptimizationResponse.getDefaultInstance
      }
  }
}
