package language.runtime.runners

import language.model.{ClassDef, ParamList, ParamSigList, PredicateDef}
import language.runtime.Interpreter
import language.struct._

import scala.collection.mutable

class PredicateRunner(val predicates: Array[PredicateDef], val objectTreeRoot: EnvObject,
                      val definesLUT: Map[String,String], val classLUT: Map[String, ClassDef], val taxonomy:Taxonomy,
                      val actionRunner: ActionRunner,
                      val mainInterpreter: Interpreter,
                      val debugOutput:Boolean = false) {

  import PredicateRunner._

  // Collect a LUT of objects by type (Note: some objects may be collected under multiple types in the event that a
  // subclass relationship exists
  val objsByType: Map[String, Set[EnvObject]] = PredicateRunner.collectObjectsByType(objectTreeRoot, taxonomy)

  /**
   * Entries from the actions of this timestep are added second, so on a shared key they replace
   * the predicate result.
   */
  val getterResultLUT:mutable.Map[String, Boolean] = runAllPredicates(objsByType) ++ actionRunner.getActionsThisTimestep
  println(s"PredicateRunner (${getterResultLUT.size} values stored...)")
  val keys = getterResultLUT.keySet.toArray
  if (debugOutput) {
    // The keys come from a hash map, so the (at most 10) debug rows appear in no fixed order.
    for (i <- 0 until math.min(10, getterResultLUT.size)) println(s"\t$i ${keys(i)}\t${getterResultLUT(keys(i))}")
  }

  def getResult(key:String):Boolean = {
    // A key that was never computed reads as false. This covers argument combinations the iterator
    // never produced, such as objects outside the tree or of a non-matching type.
    if (!getterResultLUT.contains(key)) return false
    getterResultLUT(key)
  }

  /**
    * This method runs all predicates across all combinations of possible arguments
    * @param objsByType A LUT containing shortlists of which objects can be passed to which predicate variables
    * @return A LUT containing getter return values, keyed using a string created via mkPredStr()
    */
  def runAllPredicates(objsByType:Map[String, Set[EnvObject]]):mutable.Map[String, Boolean] = {
    val getterResults = mutable.Map[String, Boolean]()

    val startTime = System.currentTimeMillis()
    for (predicate <- predicates) {
      // Each predicate gets its own iterator over the objects allowed for each parameter type.
      // next() returning None ends the loop for that predicate.
      val iter = new ParamIterator(predicate.paramSigList, objsByType)
      var done = false

      while (!done) {
        val combo = iter.next()
        if (combo.isEmpty) done = true
        else {
          val argObjs = combo.get
          // The key holds the argument uuids in parameter order. For example, is_inside with uuids
          // 3 and 15 gives "is_inside_3_15", while swapping the arguments gives a different key.
          val strKey = mkPredStr(predicate.name, argObjs)

          // Allocate space for variable assignments
          val assignments = new ScopedVariableLUT()
          // This relies on combo being aligned with the parameter list, with argObjs(i) filling
          // parameters(i).
          for (i <- 0 until predicate.paramSigList.parameters.length) {
            val param = predicate.paramSigList.parameters(i)
            val paramName = param.name
            assignments.set(paramName, new DynamicValue(argObjs(i)))
          }

          // Run the predicate
          val result = evaluateGetter(predicate, assignments)
          // If two predicates share a name, the one later in the array overwrites earlier results
          // for the same arguments.
          getterResults(strKey) = result
        }
      }
    }
    val endTime = System.currentTimeMillis()
    val deltaTime = endTime - startTime
    println(s" * runAllPredicates(): Completed in $deltaTime msec")

    getterResults
  }

  // Run the getter method on an existing assignment LUT
  def evaluateGetter(predicate: PredicateDef, assignments: ScopedVariableLUT):Boolean = {
    // Check the passed-in variable lookup table against the predicate's parameter list
    val (success, errStr) = PredicateRunner.checkParamList(predicate.paramSigList, assignments, taxonomy, s"predicate (${predicate.name})")

    // If the predicate doesn't have a getter method, it's a no-op
    if(predicate.getter.isEmpty) return false

    // Instantiate a new interpreter and run the method
    val interpreter = new Interpreter(definesLUT, classLUT, actionRunner)
    interpreter.setVariableLUT(assignments)
    interpreter.setObjectTreeRoot(objectTreeRoot)
    val wcResult = interpreter.walkOneStep(getterCode(predicate))
    // Console output is merged before the success checks, so anything the getter printed is kept
    // even when the process exits below.
    mainInterpreter.mergeConsoleOutput(interpreter)

    // sys.exit ends the whole program, not just this evaluation.
    if (!wcResult.success) {
      // Exit on error
      sys.exit(1)
    }

    if (wcResult.returnValue.isEmpty) {
      // Uh-oh, this is an error; getter did not return a value
      var errStr2 = s"ERROR: Predicate (${predicate.name}) did not return a value. "
      // The size check keeps the index of the first statement in bounds for an empty getter body.
      if (predicate.statements.isDefined && getterCode(predicate).size > 0) {
        errStr2 += s"(around line ${getterCode(predicate)(0).pos.line})"
      }
      println(errStr2)
      sys.exit(1)
    }

    // Any non-boolean return is fatal, which keeps the .get calls below from failing.
    if (!wcResult.returnValue.get.isBoolean) { // sanity check on return type
      println(s"ERROR: Predicate (${predicate.name}) getter appears to have an incorrect return type around line ${predicate.pos.line}.")
      println(s"ERROR: Expected expression value of type (${DynamicValue.TYPE_BOOLEAN}), instead found type (${wcResult.returnValue.get.getTypeStr})")
      sys.exit(1)
    }

    // If we got this far, everything went OK
    wcResult.returnValue.get.getBoolean.get
  }

  // Run the setter method on an existing assignment LUT
  def runSetter(predicate: PredicateDef, assignments: ScopedVariableLUT):Array[ChangeLog] = {
    // If the predicate doesn't have a setter method, it's a no-op
    if(predicate.setter.isEmpty) return new Array[ChangeLog](0)

    // Instantiate a new interpreter and run the method
    val interpreter = new Interpreter(definesLUT, classLUT, actionRunner)
    interpreter.setVariableLUT(assignments)
    interpreter.setObjectTreeRoot(objectTreeRoot)
    val wcResult = interpreter.walkOneStep(setterCode(predicate))
    // Output is merged before the failure check, for the same reason as in evaluateGetter.
    mainInterpreter.mergeConsoleOutput(interpreter)

    if (!wcResult.success) {
      // Report parsing error and exit
      println(s"ERROR Encountered when running setter for predicate (${predicate.name}) around line ${predicate.pos.line}.")
      println(predicate.pos.longString)
      println("Variable dump:")
      println(assignments.toString)
      sys.exit(1)
    }

    interpreter.changeLog.toArray
  }

  /**
   * .get throws on None. Both callers check isEmpty before reaching these helpers.
   */
  private def getterCode(predicate: PredicateDef) = predicate.getter.get
  private def setterCode(predicate: PredicateDef) = predicate.setter.get
}


object PredicateRunner {
  /**
    * Given a ParamList object (eg, containing parameters such as
    *   is_inside (
    *     in container:ContainerType
    *   )
    *
    * and a variable lookup table (ScopedVariableLUT) with mappings such as (example:)
    *   myVarA => Egg01[Egg]
    *   foo256 => Bowl01[Bowl]
    *
    * Create and return a new LUT describing the assignments
    *   in => Bowl01[Bowl]
    *
    * @param paramList Parsed parameter list description object
    * @param currentLUT Current lookup table of variables and the objects they reference
    * @return (success, string describing error if success == false, output LUT containing the arguments specified
    *         by paramList)
    */
  def packAssignments(paramList:ParamList, currentLUT:ScopedVariableLUT):(Boolean, String, ScopedVariableLUT) = {
    val assignments = new ScopedVariableLUT()
    for (param <- paramList.parameters) {
      val paramName = param.name // name of the parameter, according to the function's parameter list
      val takeFromVariable = param.value // name of the local variable which we are drawing the value from

      // Find the value that we are going to assign
      if (!currentLUT.contains(takeFromVariable)) {
        // On failure the partially filled LUT is returned along with the error. Callers should
        // rely on the flag, not on the LUT.
        return(false, s"ERROR: Unable to assign ($takeFromVariable): Unknown variable name, around line ${param.pos.line}.\n${param.pos.longString}", assignments)
      }
      val varValue = currentLUT.get(takeFromVariable)

      // Pack the value into the assignments LUT under the target name
      assignments.set(paramName, varValue.get)
    }
    // If we got this far, everything parsed OK
    (true, "", assignments)
  }

  /**
    * Given a ParamSigList object, representing (example) this:
    *
    * pick_up agent:AgentType item:ItemType
    *
    * And a ScopedVariableLUT object, mapping variable names to objects (example):
    *
    * agent: Sally[Agent]
    * applesauce: AppleSauce01[Food]
    *
    * Return a boolean indicating whether the call is valid (in this case, it's not), and a message describing any
    * error that may have been encountered (not type Agent):
    *
    * (false, "ERROR: Call to pick_up did not include a required parameter (item:ItemType)")
    *
    * @param paramSigList ParamSigList object: Formal description of what the parameter list ought to look like
    * @param assignments Actual set of parameters being passed in to the function wrapped by paramSigList
    * @param taxonomy Taxonomy object, used to verify object types and inheritances
    * @param callNameForErrMsg Descriptive name of the function we're checking the parameters for. Passed in for
    *                          nicer-looking error messages
    * @return
    */
  def checkParamList(paramSigList:ParamSigList, assignments:ScopedVariableLUT, taxonomy:Taxonomy,
                     callNameForErrMsg:String):(Boolean,String) = {

    // Only the parameters in the signature are checked. Extra variables in assignments are
    // ignored.
    for (parameter <- paramSigList.parameters) {
      // First, check that all of the required parameters are present...
      if (!assignments.contains(parameter.name)) { // uh-oh! missing a parameter
        val errStr = s"ERROR: Call to $callNameForErrMsg did not include a required parameter (${parameter.name}:${parameter.objType})"
        return (false, errStr)
      }

      // Second, verify that the parameters that were passed are of valid types. Start by fetching the name of the
      // object type associated with each variable from the LUT...
      val variableValue:DynamicValue = assignments.get(parameter.name).get
      if (!variableValue.isObject) { // type validation
        val errStr = s"ERROR: Call to $callNameForErrMsg includes a variable (${parameter.name}) that is not of required type (${DynamicValue.TYPE_OBJECT} expected, ${variableValue.getTypeStr} found)."
        return (false, errStr)
      }

      // Then, check that the object type of the variable's assignment IS or INHERITS FROM (is a hyponym of) the type
      // that's described in the function/predicate's def. For example, if we're looking for a type:
      //   Water
      // Then passing in these types...
      //   LiquidWater
      //   Ice
      // ...would be acceptable, given the following object tree:
      //   Water --> LiquidWater
      //   Water --> Ice
      val objType = variableValue.getObject.get.getType
      // The hypernym list is expected to include objType itself, as in the example in
      // collectObjectsByType.
      val (success, errorStr, validTypes_) = taxonomy.getHypernyms(objType)
      var validTypes = validTypes_
      if(!success) {
        // could not find object type; fall back to the object's own type
        validTypes = Array[String](objType)
      }

      // The match is an exact string comparison against the declared type name.
      if (!validTypes.contains(parameter.objType)) {
        val errStr = s"ERROR: Call to $callNameForErrMsg includes a variable (${parameter.name}) that is not of required type (expected: ${parameter.objType}, found: ${variableValue.getObject.get.getType} found)."
        return (false, errStr)
      }
    }

    // If we've gotten this far, everything checks out OK; no-op
    (true, "")
  }

  def collectObjects(objectTreeRoot:EnvObject):mutable.Set[EnvObject] = {
    val out = mutable.Set[EnvObject]()
    // The set is new here, so the root is always added.
    if (!out.contains(objectTreeRoot)) out.add(objectTreeRoot)
    for (obj <- objectTreeRoot.getContainedObjects()) {
      // This skips a child already gathered through an earlier sibling's subtree. Recursion depth
      // grows with tree depth.
      if (!out.contains(obj)) {
        out ++= collectObjects(obj)
      }
    }
    out
  }

  def collectObjectsByType(objectTreeRoot:EnvObject, taxonomy: Taxonomy):Map[String, Set[EnvObject]] = {
    val out = mutable.Map[String, Set[EnvObject]]()

    // Use the collectObjects(EnvObject) method to get a list of all objects in the tree
    val allObjects = collectObjects(objectTreeRoot)

    // Each object could be associated with one or more type keys.
    for (obj <- allObjects) {
      val typeKeyBase = obj.getType()

      // The base of the type key is obviously the object's type: eg,
      //   Apple01[Apple]
      // would obviously be associated with the type key "Apple". However we also need to consider its hypernyms.
      // If, for example, the taxonomic definition of Apple is:
      //   Apple < Fruit < Food < Matter < Thing
      // Then the full list of type keys that the object needs to be associated with is:
      //   Apple, Fruit, Food, Matter, Thing
      val (success, errorStr, hypernyms) = taxonomy.getHypernyms(typeKeyBase)
      var typeKeys = Array[String](typeKeyBase)
      if (success) {
        // On success the hypernym list replaces the base key. The object is filed under its own
        // type only if that list contains it.
        typeKeys = hypernyms
      }

      // Loop over the type key(s) and add them to our master LUT as appropriate
      for (typeKey <- typeKeys) {
        // Create the set if needed, then add to the existing records
        if (!out.contains(typeKey))  out(typeKey) = Set[EnvObject]()
        // The sets are immutable, so each add builds a new set and stores it back.
        out(typeKey) = out(typeKey) + obj
      }
    }

    // An immutable copy is returned, so later edits to out cannot reach callers.
    out.toMap
  }

  /**
    * Given a predicate name and an array of objects that are to be passed into its arguments, create and return a
    * unique string that is associated with the particular combination of predicate and arguments. This string can
    * be used to access calculated values stored in a LUT.
    * @param predName Name of the predicate being evaluated
    * @param argObjs Array of objects being passed in to the predicate method
    * @return String of the format:
    *         <predName>_<argObjs[0].uuid>_<argObjs[1].uuid>_..._<argObjs[n].uuid>
    */
  def mkPredStr(predName:String, argObjs:Array[EnvObject]): String = {
    predName + "_" + mkArgStr(argObjs)
  }

  /**
    * Given an array of objects that are to be passed into a predicate's argument set, create and return a
    * unique string that is associated with the particular combination of arguments. This string can
    * be used to access calculated values stored in a LUT.
    * @param argObjs Array of objects being passed in to the predicate method
    * @return String of the format:
    *         <argObjs[0].uuid>_<argObjs[1].uuid>_..._<argObjs[n].uuid>
    */
  def mkArgStr(argObjs:Array[EnvObject]):String = {
    // With no arguments this returns "", so mkPredStr yields just the name plus "_".
    argObjs.map(_.uuid).mkString("_")
  }
}
