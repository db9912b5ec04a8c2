/*
 * Exercises PredicateRunner and its companion helpers against a small fixture world shared by all
 * tests: a kitchen holding a bowl and a rock of an undefined type, an apple in the bowl, four
 * predicates and one recorded action. The runner evaluates predicates when it is constructed, so
 * the result test only reads keys. JUnit builds a fresh instance for each test, so a setter that
 * changes the bowl does not leak into other tests.
 */
package language.runtime.runners

import language.model._
import language.runtime.Interpreter
import language.struct._
import org.junit.Assert._
import org.junit.Test

class PredicateRunnerTest {
  // The example's world, with a rock of a type that no class defines
  val classLUT: Map[String, ClassDef] = Seq(ClassDef("Thing", None), ClassDef("Container", Some("Thing")),
    ClassDef("Food", Some("Thing")), ClassDef("Bowl", Some("Container")), ClassDef("Apple", Some("Food")))
    .map(c => c.name -> c).toMap
  val taxonomy = new Taxonomy(classLUT)
  val room = new EnvObject("Kitchen", "Container")
  val bowl = new EnvObject("Bowl01", "Bowl")
  val apple = new EnvObject("Apple01", "Apple")
  val rock = new EnvObject("Rock01", "Rock")
  room.addObject(bowl)
  room.addObject(rock)
  bowl.addObject(apple)
  room.setProperty("open", new DynamicValue(true))
  bowl.setProperty("open", new DynamicValue(false))

  val isInsideSig = ParamSigList(List(ParamSig("item", "Thing"), ParamSig("container", "Container")))
  val isInside = PredicateDef("is_inside", isInsideSig, Some(List(Return(Contains("container", "item")))), None)
  val isOpen = PredicateDef("is_open", ParamSigList(List(ParamSig("container", "Container"))),
    Some(List(Print(Literal("checking")), Return(PropertyRef("container", "open")))),
    Some(List(SetProperty("container", "open", Literal(true)))))
  /**
   * Has no parameters, so its only key is "always_", as read below.
   */
  val always = PredicateDef("always", ParamSigList(Nil), Some(List(Return(Literal(true)))), None)
  /**
   * Has neither getter nor setter, so its result is expected to be false.
   */
  val noGetter = PredicateDef("no_getter", ParamSigList(List(ParamSig("item", "Thing"))), None, None)

  val actionRunner = new ActionRunner()
  // Records an action under is_inside(apple, room), whose getter alone would give false; the test
  // expects the action to make that result true.
  actionRunner.addAction("is_inside", Array(apple, room))
  val mainInterpreter = new Interpreter(Map(), classLUT, actionRunner)
  val runner = new PredicateRunner(Array(isInside, isOpen, always, noGetter), room, Map(), classLUT, taxonomy,
    actionRunner, mainInterpreter)

  /**
   * Builds a variable table from name-value pairs, with later pairs overwriting earlier ones of
   * the same name.
   */
  def lut(vars: (String, DynamicValue)*): ScopedVariableLUT = {
    val out = new ScopedVariableLUT()
    for ((name, value) <- vars) out.set(name, value)
    out
  }

  /**
   * Reads the runner's stored result under the key that mkPredStr gives for the name and objects.
   */
  def result(name: String, args: EnvObject*): Boolean = runner.getResult(PredicateRunner.mkPredStr(name, args.toArray))

  @Test def evaluatesEveryPredicateOnConstruction(): Unit = {
    assertTrue(result("is_inside", apple, bowl))
    assertFalse(result("is_inside", bowl, apple))
    assertTrue("a Bowl is taken for a Thing", result("is_inside", bowl, room))
    assertTrue(runner.getResult("always_"))
    assertTrue("the action overrides the predicate's false", result("is_inside", apple, room))
    assertFalse("a Rock is no Thing, so its key is never computed", result("is_inside", rock, room))
    assertFalse(result("no_getter", apple))
  }

  @Test def runSetterChangesTheObjectAndReturnsItsChangeLog(): Unit = {
    val changes = runner.runSetter(isOpen, lut("container" -> new DynamicValue(bowl)))
    assertEquals(Some(true), bowl.getProperty("open").flatMap(_.getBoolean))
    // The setter's one SetProperty yields one log entry, holding the literal true.
    assertEquals(List((bowl, "open", "true")), changes.toList.map(c => (c.obj, c.property, c.value.toString)))
    // is_inside has no setter, so nothing changes and the log is empty.
    assertEquals(0, runner.runSetter(isInside, lut()).length)
  }

  @Test def evaluateGetterReturnsTheValueAndMergesWhatItPrinted(): Unit = {
    // Cleared first so that only this call's printed text is compared.
    mainInterpreter.consoleOutput.clear()
    assertTrue(runner.evaluateGetter(isOpen, lut("container" -> new DynamicValue(room))))
    assertEquals("checking\n", mainInterpreter.consoleOutput.toString)
  }

  @Test def packAssignmentsBindsCallerVariablesUnderParameterNames(): Unit = {
    val caller = lut("myBowl" -> new DynamicValue(bowl))
    // The callee's parameter container is filled from the caller's variable myBowl.
    val (success, _, assignments) = PredicateRunner.packAssignments(ParamList(List(Param("container", "myBowl"))), caller)
    assertTrue(success)
    assertEquals(Some(bowl), assignments.get("container").flatMap(_.getObject))

    // failed receives the success flag, which is false here because the caller has no variable
    // named nothing.
    val (failed, errStr, _) = PredicateRunner.packAssignments(ParamList(List(Param("container", "nothing"))), caller)
    assertFalse(failed)
    assertTrue(errStr, errStr.contains("Unable to assign (nothing)"))
  }

  @Test def checkParamListAcceptsSubclassesAndReportsEachFault(): Unit = {
    def check(vars: (String, DynamicValue)*) = PredicateRunner.checkParamList(isInsideSig, lut(vars: _*), taxonomy, "is_inside")
    val item = "item" -> new DynamicValue(apple)
    assertEquals((true, ""), check(item, "container" -> new DynamicValue(bowl)))
    assertTrue(check(item)._2.contains("required parameter (container:Container)"))
    assertTrue(check(item, "container" -> new DynamicValue(true))._2.contains("(object expected, boolean found)"))
    // An Apple's hypernyms are Apple, Food and Thing, none of them Container, so the check fails.
    val (success, errStr) = check(item, "container" -> new DynamicValue(apple))
    assertFalse(success)
    assertTrue(errStr, errStr.contains("expected: Container, found: Apple"))
  }

  @Test def collectObjectsByTypeFilesObjectsUnderEveryHypernym(): Unit = {
    // Objects under the room are expected to be filed under their own type and under each
    // superclass.
    val objsByType = PredicateRunner.collectObjectsByType(room, taxonomy)
    for (typeName <- Seq("Apple", "Food", "Thing")) assertTrue(typeName, objsByType(typeName).contains(apple))
    assertFalse(objsByType("Container").contains(apple))
    // Rock is unknown to the taxonomy, so the rock appears only under its own type name.
    assertEquals(Seq("Rock"), objsByType.filter(_._2.contains(rock)).keys.toSeq)
  }
}
