/*
 * Builds a three-level world (a Kitchen holding Bowl01, which holds Apple01), a class hierarchy,
 * two predicates and one recorded action, and hands them to a PredicateRunner. It prints the
 * runner's result for each predicate key, then runs is_open's setter on the bowl through a fresh
 * variable table and prints the change log and the main interpreter's console text.
 */
package language

import language.model._
import language.runtime.Interpreter
import language.runtime.runners.{ActionRunner, PredicateRunner}
import language.struct._

// A small world: a room holding a bowl holding an apple, with two predicates and one action
object Example {
  def main(args: Array[String]): Unit = {
    // Each class is keyed by its name; Bowl inherits from Container, which inherits from Thing, so
    // a Bowl fits a Thing parameter.
    val classLUT = Seq(ClassDef("Thing", None), ClassDef("Container", Some("Thing")), ClassDef("Food", Some("Thing")),
      ClassDef("Bowl", Some("Container")), ClassDef("Apple", Some("Food"))).map(c => c.name -> c).toMap

    val room = new EnvObject("Kitchen", "Container")
    val bowl = new EnvObject("Bowl01", "Bowl")
    val apple = new EnvObject("Apple01", "Apple")
    room.addObject(bowl)
    bowl.addObject(apple)
    room.setProperty("open", new DynamicValue(true))
    bowl.setProperty("open", new DynamicValue(false))

    // The getter checks direct containment only, so for (apple, room) it yields false because the
    // apple sits in the bowl, not in the room itself.
    val isInside = PredicateDef("is_inside", ParamSigList(List(ParamSig("item", "Thing"), ParamSig("container", "Container"))),
      getter = Some(List(Return(Contains("container", "item")))), setter = None)
    val isOpen = PredicateDef("is_open", ParamSigList(List(ParamSig("container", "Container"))),
      getter = Some(List(Return(PropertyRef("container", "open")))),
      setter = Some(List(SetProperty("container", "open", Literal(true)), Print(Literal("The container is now open.")))))

    val actionRunner = new ActionRunner()
    actionRunner.addAction("eat", Array(apple))
    val mainInterpreter = new Interpreter(Map(), classLUT, actionRunner)
    val runner = new PredicateRunner(Array(isInside, isOpen), room, Map(), classLUT, new Taxonomy(classLUT),
      actionRunner, mainInterpreter)

    for ((name, args) <- Seq(("is_inside", Array(apple, bowl)), ("is_inside", Array(bowl, apple)),
                             ("is_inside", Array(apple, room)), ("is_open", Array(bowl)), ("eat", Array(apple)))) {
      // Builds the same key format that ActionRunner uses, so the recorded eat action and the
      // predicate results are looked up alike.
      val key = PredicateRunner.mkPredStr(name, args)
      println(s"$name(${args.mkString(", ")}) = ${runner.getResult(key)}")
    }

    val assignments = new ScopedVariableLUT()
    assignments.set("container", new DynamicValue(bowl))
    println("Change log of is_open's setter: " + runner.runSetter(isOpen, assignments).mkString(", "))
    print("Console output:\n" + mainInterpreter.consoleOutput)
  }
}
