package io.landevan.spark.keeper

import io.landevan.core.keeper.{Keeper, Optimization, Write}

/**
 * Does the host's part: makes the keeper from the spark.landevan.keeper.* system properties, then
 * runs a write and an optimization. Arguments: indexId revision cubeLimit cube...
 */
object KeeperExample {

  def main(args: Array[String]): Unit = {
    val Array(indexId, revisionArg, cubeLimit, cubes @ _*) = args
    val revision = revisionArg.toLong
    val settings = sys.props.toMap.filter(_._1.startsWith("spark.landevan.keeper."))
    val keeper: Keeper = new RemoteKeeperFactory().createKeeper(settings)
    keeper.announce(indexId, revision, cubes)
    val optimization: Optimization = keeper.beginOptimization(indexId, revision, cubeLimit.toInt)
    println(s"optimization ${optimization.id} cubes to optimize: ${optimization.cubesToOptimize}")
    val write: Write = keeper.beginWrite(indexId, revision)
    println(s"write ${write.id} announced cubes: ${write.announcedCubes}")
    write.end()
    optimization.end(optimization.cubesToOptimize)
    val next: Write = keeper.beginWrite(indexId, revision)
    println(s"write ${next.id} announced cubes: ${next.announcedCubes}")
    next.end()
    keeper.stop()
  }
}
