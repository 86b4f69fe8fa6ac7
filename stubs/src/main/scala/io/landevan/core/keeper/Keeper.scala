// Stand-in for the keeper traits of the host, the Landevan Spark data source that loads the library:
// only what RemoteKeeper and RemoteKeeperFactory implement.
package io.landevan.core.keeper

trait Keeper {
  def beginWrite(indexId: String, revision: Long): Write
  def announce(indexId: String, revision: Long, cubes: Seq[String]): Unit
  def beginOptimization(
      indexId: String,
      revision: Long,
      cubeLimit: Integer = Integer.MAX_VALUE): Optimization
  def stop(): Unit
}

trait Write {
  def id: String
  def announcedCubes: Set[String]
  def end(): Unit
}

trait Optimization {
  def id: String
  def cubesToOptimize: Set[String]
  def end(replicatedCubes: Set[String]): Unit
}

trait KeeperFactory {
  def createKeeper(config: Map[String, String]): Keeper
}
