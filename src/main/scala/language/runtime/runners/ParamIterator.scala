package language.runtime.runners

import language.model.ParamSigList
import language.struct.EnvObject

// Steps through every combination of objects whose types fit the parameters, one object per parameter, in order
class ParamIterator(paramSigList: ParamSigList, objsByType: Map[String, Set[EnvObject]]) {
  private val combos = paramSigList.parameters.foldLeft(Iterator(Vector[EnvObject]())) { (partialCombos, param) =>
    val candidates = objsByType.getOrElse(param.objType, Set[EnvObject]()).toVector
    partialCombos.flatMap(partial => candidates.map(partial :+ _))
  }

  // The next combination, or None once all have been given
  def next(): Option[Array[EnvObject]] = if (combos.hasNext) Some(combos.next().toArray) else None
}
