package language.runtime.runners

import language.struct.EnvObject

import scala.collection.mutable

// Records the actions taken this timestep, keyed as PredicateRunner keys its results
class ActionRunner {
  private val actionsThisTimestep = mutable.Map[String, Boolean]()

  def addAction(actionName: String, argObjs: Array[EnvObject]): Unit =
    actionsThisTimestep(PredicateRunner.mkPredStr(actionName, argObjs)) = true

  def getActionsThisTimestep: Map[String, Boolean] = actionsThisTimestep.toMap
}
