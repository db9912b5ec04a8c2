package language.model

import scala.util.parsing.input.Positional

// A class of objects, and the class it inherits from (None for a root class)
case class ClassDef(name: String, superclass: Option[String])

// A signature, such as: is_inside(item:Thing, container:Container)
case class ParamSig(name: String, objType: String)
case class ParamSigList(parameters: List[ParamSig])

// A call's arguments: the callee's parameter (name) is filled from the caller's variable (value)
case class Param(name: String, value: String) extends Positional
case class ParamList(parameters: List[Param])

case class PredicateDef(name: String, paramSigList: ParamSigList,
                        getter: Option[List[Statement]], setter: Option[List[Statement]]) extends Positional {
  // The getter's and setter's statements together, or None when the predicate has neither
  def statements: Option[List[Statement]] =
    if (getter.isEmpty && setter.isEmpty) None else Some(getter.getOrElse(Nil) ++ setter.getOrElse(Nil))
}
