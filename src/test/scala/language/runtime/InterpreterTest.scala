/*
 * Checks that returning a variable absent from the interpreter's empty variable table ends the
 * walk with success false.
 */
package language.runtime

import language.model.{Identifier, Return}
import language.runtime.runners.ActionRunner
import org.junit.Assert._
import org.junit.Test

class InterpreterTest {
  @Test def walkOneStepFailsOnAnUnknownVariable(): Unit = {
    val interpreter = new Interpreter(Map(), Map(), new ActionRunner())
    assertFalse(interpreter.walkOneStep(List(Return(Identifier("nothing")))).success)
  }
}
