package language.struct

import language.model.ClassDef

class Taxonomy(classLUT: Map[String, ClassDef]) {
  /**
   * @return (success, error string, the type followed by its superclass, that one's superclass, ..., the root)
   */
  def getHypernyms(typeName: String): (Boolean, String, Array[String]) = {
    if (!classLUT.contains(typeName)) return (false, s"ERROR: Unknown type ($typeName).", Array[String]())
    val hypernyms = Iterator.iterate(Option(typeName))(_.flatMap(classLUT.get).flatMap(_.superclass))
    (true, "", hypernyms.takeWhile(_.isDefined).flatten.toArray)
  }
}
