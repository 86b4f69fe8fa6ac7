/*
 * Checks the keeper that RemoteKeeperFactory builds against a KeeperServer in the same JVM on a
 * free loopback port. JUnit creates a new instance for each test, so each test gets its own server
 * and keeper, and stopAll closes both afterwards. The assertions check what the server returns:
 * ids, announced cubes, the cubes an optimization holds, and NOT_FOUND for an id that is already
 * ended.
 */
package io.landevan.spark.keeper

import io.landevan.core.keeper.Keeper
import io.landevan.keeper.KeeperServer
import io.landevan.spark.keeper.shaded.io.grpc.{Status, StatusRuntimeException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

class RemoteKeeperTest {

  private val server = new KeeperServer(0)
  /**
   * The port setting uses the port the server actually bound, since port 0 asks it to pick a free
   * one.
   */
  private val settings = Map(
    "spark.landevan.keeper.host" -> "localhost",
    "spark.landevan.keeper.port" -> server.port.toString)
  private val keeper: Keeper = new RemoteKeeperFactory().createKeeper(settings)

  @AfterEach
  def stopAll(): Unit = {
    keeper.stop()
    server.stop()
  }

  @Test
  def createKeeper(): Unit = {
    assertTrue(keeper.beginWrite("i", 1).id.nonEmpty)
    val factory = new RemoteKeeperFactory()
    for (key <- settings.keys) {
      assertThrows(classOf[NoSuchElementException], () => factory.createKeeper(settings - key))
    }
    assertThrows(
      classOf[NumberFormatException],
      () => factory.createKeeper(settings.updated("spark.landevan.keeper.port", "x")))
  }

  @Test
  def announceAndBeginWrite(): Unit = {
    keeper.announce("i", 1, Seq("a", "b"))
    // Announcing "b" again adds nothing, because the server keeps one set of cubes for each index
    // id and revision.
    keeper.announce("i", 1, Seq("b"))
    val write = keeper.beginWrite("i", 1)
    assertEquals(Set("a", "b"), write.announcedCubes)
    assertNotEquals(write.id, keeper.beginWrite("i", 1).id)
  }

  @Test
  def endWrite(): Unit = {
    val write = keeper.beginWrite("i", 1)
    write.end()
    // The first end removed the write id on the server, so ending it a second time reports
    // NOT_FOUND.
    val failure = assertThrows(classOf[StatusRuntimeException], () => write.end())
    assertEquals(Status.Code.NOT_FOUND, failure.getStatus.getCode)
  }

  @Test
  def beginOptimization(): Unit = {
    keeper.announce("i", 1, Seq("a", "b", "c"))
    assertEquals(Set("a"), keeper.beginOptimization("i", 1, 1).cubesToOptimize)
    // Limit 1 took "a", the first cube announced. This call skips the cubes still held by that
    // open optimization.
    assertEquals(Set("b", "c"), keeper.beginOptimization("i", 1).cubesToOptimize)
  }

  @Test
  def endOptimization(): Unit = {
    keeper.announce("i", 1, Seq("a", "b", "c"))
    // Takes "a" and "b" but reports only "a" as replicated. So "a" leaves the announced set, and
    // "b" becomes free again once the optimization closes.
    keeper.beginOptimization("i", 1, 2).end(Set("a"))
    assertEquals(Set("b", "c"), keeper.beginWrite("i", 1).announcedCubes)
    assertEquals(Set("b", "c"), keeper.beginOptimization("i", 1).cubesToOptimize)
  }

  @Test
  def stop(): Unit = {
    keeper.stop()
    assertThrows(classOf[StatusRuntimeException], () => keeper.beginWrite("i", 1))
  }
}
