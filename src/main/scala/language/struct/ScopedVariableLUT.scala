/*
 * Maps variable names to values in insertion order, so toString lists bindings in the order they
 * were first set; setting a name again replaces its value.
 */
package language.struct

import scala.collection.mutable

// Variable names and the values they hold
class ScopedVariableLUT {
  private val variables = mutable.LinkedHashMap[String, DynamicValue]()

  def set(name: String, value: DynamicValue): Unit = variables(name) = value
  def get(name: String): Option[DynamicValue] = variables.get(name)
  def contains(name: String): Boolean = variables.contains(name)

  override def toString: String = variables.map { case (name, value) => s"$name => $value" }.mkString("\n")
}
