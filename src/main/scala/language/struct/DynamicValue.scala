/*
 * Wraps one value of three kinds. The private Any constructor leaves only the Boolean, String and
 * EnvObject constructors public, which is why getTypeStr can report anything that is neither
 * boolean nor object as a string.
 */
package language.struct

// A Boolean, a String or an EnvObject
class DynamicValue private (val value: Any) {
  import DynamicValue._

  def this(value: Boolean) = this(value: Any)
  def this(value: String) = this(value: Any)
  def this(value: EnvObject) = this(value: Any)

  def isBoolean: Boolean = getBoolean.isDefined
  def getBoolean: Option[Boolean] = value match { case b: Boolean => Some(b); case _ => None }
  def isObject: Boolean = getObject.isDefined
  def getObject: Option[EnvObject] = value match { case o: EnvObject => Some(o); case _ => None }
  def getTypeStr: String = if (isBoolean) TYPE_BOOLEAN else if (isObject) TYPE_OBJECT else TYPE_STRING

  override def toString: String = value.toString
}

object DynamicValue {
  val TYPE_BOOLEAN = "boolean"
  val TYPE_OBJECT = "object"
  val TYPE_STRING = "string"
}
