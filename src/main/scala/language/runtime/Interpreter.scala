/*
 * Executes statement lists against a table of variables: walkOneStep runs statements in order,
 * evaluate turns expressions into DynamicValues, and lookupObject requires a variable to hold an
 * EnvObject. Errors travel as Left strings and stop the walk. Print text accumulates in
 * consoleOutput, and each property write is appended to changeLog before it is applied, so both
 * build up across walks until someone clears them.
 */
package language.runtime

import language.model._
import language.runtime.runners.ActionRunner
import language.struct._

import scala.collection.mutable

case class WalkControl(success: Boolean, returnValue: Option[DynamicValue])

class Interpreter(val definesLUT: Map[String, String], val classLUT: Map[String, ClassDef], val actionRunner: ActionRunner) {
  /**
   * Starts empty, so every Identifier fails until setVariableLUT supplies the caller's bindings.
   */
  private var variableLUT = new ScopedVariableLUT()
  private var objectTreeRoot: Option[EnvObject] = None
  val consoleOutput = new StringBuilder()
  val changeLog: mutable.ArrayBuffer[ChangeLog] = mutable.ArrayBuffer[ChangeLog]()

  def setVariableLUT(lut: ScopedVariableLUT): Unit = variableLUT = lut
  def setObjectTreeRoot(root: EnvObject): Unit = objectTreeRoot = Some(root)
  def mergeConsoleOutput(other: Interpreter): Unit = consoleOutput ++= other.consoleOutput

  /**
   * Runs the statements in order, until one returns a value or fails.
   * @return success (false after an error, which is printed), and the returned value, if any
   */
  def walkOneStep(statements: List[Statement]): WalkControl = statements match {
    case Nil => WalkControl(success = true, None)
    case statement :: rest =>
      // Left holds an error, Right(None) means keep going, and Right(Some(v)) is a returned value.
      val result: Either[String, Option[DynamicValue]] = statement match {
        case Return(expr) => evaluate(expr).map(Some(_))
        case Print(expr) => evaluate(expr).map { value => consoleOutput.append(s"$value\n"); None }
        case SetProperty(objName, property, expr) =>
          for (obj <- lookupObject(objName); value <- evaluate(expr)) yield {
            changeLog += ChangeLog(obj, property, value)
            obj.setProperty(property, value)
            None
          }
      }
      result match {
        case Left(errStr) =>
          println(s"$errStr (around line ${statement.pos.line})")
          WalkControl(success = false, None)
        case Right(None) => walkOneStep(rest)
        // Only Right(Some(_)) reaches here, and it ends the walk early with that value.
        case Right(returnValue) => WalkControl(success = true, returnValue)
      }
  }

  private def evaluate(expr: Expr): Either[String, DynamicValue] = expr match {
    case Literal(value: Boolean) => Right(new DynamicValue(value))
    // Any non-Boolean literal is stored as its string form.
    case Literal(value) => Right(new DynamicValue(value.toString))
    case Identifier(name) => variableLUT.get(name).toRight(s"ERROR: Unknown variable name ($name).")
    case PropertyRef(objName, property) =>
      lookupObject(objName).flatMap(obj => obj.getProperty(property).toRight(s"ERROR: Object ($obj) has no property ($property)."))
    case Contains(container, item) =>
      // Looks at direct children only, compared by reference: with container bound to the kitchen
      // and item bound to the apple inside the bowl, the result is false.
      for (containerObj <- lookupObject(container); itemObj <- lookupObject(item))
        yield new DynamicValue(containerObj.getContainedObjects().contains(itemObj))
  }

  private def lookupObject(name: String): Either[String, EnvObject] =
    evaluate(Identifier(name)).flatMap(_.getObject.toRight(s"ERROR: Variable ($name) is not of type (${DynamicValue.TYPE_OBJECT})."))
}
