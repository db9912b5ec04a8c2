package language.model

import scala.util.parsing.input.Positional

sealed trait Statement extends Positional
case class Return(value: Expr) extends Statement
case class Print(value: Expr) extends Statement
// obj names a variable that holds an object
case class SetProperty(obj: String, property: String, value: Expr) extends Statement

sealed trait Expr
// value is a Boolean or a String
case class Literal(value: Any) extends Expr
case class Identifier(name: String) extends Expr
case class PropertyRef(obj: String, property: String) extends Expr
// Both name variables; true when item is directly inside container
case class Contains(container: String, item: String) extends Expr
