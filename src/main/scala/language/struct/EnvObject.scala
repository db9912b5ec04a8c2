/*
 * Models a named, typed node in the world tree that owns its children in insertion order and a map
 * of named properties. The companion hands out uuids from 1 upward under a lock, so each object
 * gets a distinct one.
 */
package language.struct

import scala.collection.mutable

class EnvObject(val name: String, val objType: String) {
  val uuid: Long = EnvObject.nextUUID()
  private val contents = mutable.ArrayBuffer[EnvObject]()
  private val properties = mutable.Map[String, DynamicValue]()

  def getType(): String = objType
  def getContainedObjects(): Array[EnvObject] = contents.toArray
  def addObject(obj: EnvObject): Unit = contents += obj
  def getProperty(name: String): Option[DynamicValue] = properties.get(name)
  def setProperty(name: String, value: DynamicValue): Unit = properties(name) = value

  override def toString: String = s"$name[$objType]"
}

object EnvObject {
  private var lastUUID = 0L
  private def nextUUID(): Long = synchronized { lastUUID += 1; lastUUID }
}

// One property change made by a setter
case class ChangeLog(obj: EnvObject, property: String, value: DynamicValue)
