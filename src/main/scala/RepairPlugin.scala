/*
 * Checks one compiler warning, read from warning.txt when the plugin starts, against the code at
 * the reported file and line, and either reports a verdict or rewrites the code there. init fills
 * check, comment, path and line, and both phase components read them, so init has to run before
 * any phase does. The component after the parser matches untyped trees and, for rewrite checks,
 * returns altered copies through a TypingTransformer. The component after refchecks walks typed
 * trees and reports wrongMessage or trueMessage through error. A node counts as the target when
 * its line, as text, equals line and its source path contains path.
 */
import scala.tools.nsc.plugins.PluginComponent
import scala.tools.nsc.{Global, Phase}
import scala.tools.nsc.plugins.{Plugin => NscPlugin}
import scala.tools.nsc.transform._
import scala.tools.nsc.symtab.Flags

import java.nio.file.{Files, Paths}

/**
 * Registers both components. Each one's runsAfter, not this list's order, places it after the
 * parser or after refchecks.
 */
final class RepairPlugin(val global: Global) extends NscPlugin with TypingTransformers {
  val name = "RepairPlugin"
  val description = "For repair warning"
  val components =
    List[PluginComponent](RepairPluginAfterParser, RepairPluginAfterRefChecks)

  /**
   * These four are set once by init from the first four lines of warning.txt and are only read
   * afterwards, by both components.
   */
  var check = ""
  var comment = ""
  var path = ""
  var line = ""
  /**
   * Every verdict of the refchecks component, and some of the parser component's, is one of these
   * two fixed texts passed to error.
   */
  val wrongMessage = "This warning is wrong"
  val trueMessage = "This warning is true"

  // warning.txt holds the check name, the warning comment, the source path and the line
  override def init(options: List[String], error: String => Unit): Boolean = {
    // The path is relative, so warning.txt is looked up in the compiler's working directory. A
    // file with fewer than four lines makes one of the get calls below throw, and init throws with
    // it.
    val content = Files.readAllLines(Paths.get("warning.txt"))
    check = content.get(0)
    comment = content.get(1)
    path = content.get(2)
    line = content.get(3)
    // Returns the parent init's result, so option handling stays with the base class.
    super.init(options, error)
  }

  // traverse after phase refchecks
  private object RepairPluginAfterRefChecks extends PluginComponent {
    /**
     * Must be the plugin's own Global, so that the Tree and Phase types imported below are those
     * of the running compiler.
     */
    override val global: Global = RepairPlugin.this.global

    import global._

    override val phaseName = "RepairPlugin-refchecks"
    /**
     * Running after refchecks gives typed trees, which the checks below need when they read tpe
     * strings.
     */
    override val runsAfter = List("refchecks")
    override def newPhase(prev: Phase) = new StdPhase(prev) {
      // Called once per compilation unit. Three lookup sets are filled first by full passes over
      // the unit. One more pass then tests every node against the case selected by check, and that
      // case is the same for the whole run.
      def apply(unit: CompilationUnit) {
        // conditions of the else-if chain starting at elsep
        def getSubConditions(elsep: Tree): List[String] = {
          var condList = List[String]()
          elsep match {
            // Follows the else branch recursively. For elsep being if (b) y else if (c) z else w,
            // the result is List(b, c). A final else that is not an If adds nothing.
            case If(subCondition, body@_, newElseBody) => {
              condList = condList :+ subCondition.toString()
              condList = condList ::: getSubConditions(newElseBody)
            }
            case _ =>
          }
          condList
        }

        // mutable variables, keyed by source path and name
        var mutableSet = scala.collection.mutable.HashSet[String]()

        // All the sets share one key form: source path, then " && ", then a name or a printed
        // expression. Lookups therefore only match within the same file.
        var notEmptyOptionSet = scala.collection.mutable.HashSet[String]()
        var closeFileSet = scala.collection.mutable.HashSet[String]()
        var isInstanceVariableSet = scala.collection.mutable.HashSet[String]()
        // Collects every val (not var) whose right-hand type prints with both Option and [Unit],
        // such as Option[Unit]. Only the Use of Option.get case consults it.
        for (tree@ValDef(modifiers, name, tpt, rhs) <- unit.body) {
          if (!modifiers.isMutable && rhs.tpe.toString().contains("Option") && rhs.tpe.toString().contains("[Unit]")){
            notEmptyOptionSet.add(tree.pos.source.path + " && " + name)
          }
        }
        // Records the printed receiver of every close selection and every isInstanceOf selection
        // in the unit. A later lookup hits only when the receiver prints as exactly the looked-up
        // text.
        for (tree@Select(exp, method) <- unit.body) {
          if (method.toString == "close") {
            closeFileSet.add(tree.pos.source.path + " && "+ exp.toString)
          }
          if (method.toString.contains("isInstanceOf")) {
            isInstanceVariableSet.add(tree.pos.source.path + " && " + exp.toString)
          }
        }
        // Visits every node of the unit in tree order. Each case tests the target position itself,
        // and most report once per matching node, so several nodes on the target line can each
        // report.
        for (tree <- unit.body) {
          // get abstract syntax tree first, and then find the specified node
          check match{
            // Comparing unrelated types
            case "Comparing unrelated types" => tree match {
              // Matches any one-argument call on a selected method, such as c == 65, where lhs is
              // the receiver.
              case Apply(Select(lhs@_, _), List(rhs@_)) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Only comparisons with a literal on one side are judged; other calls on the
                  // target line report nothing.
                  if (lhs.isInstanceOf[Literal] || rhs.isInstanceOf[Literal]) {
                    var value: Constant = Constant(())
                    if (lhs.isInstanceOf[Literal]) {
                      value = lhs.asInstanceOf[Literal].value
                    } else {
                      value = rhs.asInstanceOf[Literal].value
                    }
                    //The unrelated types are char and int, so as long as int is not more than 2 to the 16th power, return an error
                    if (value.isNumeric) {
                      // For a literal 65, the test 65 < 65536 holds and wrongMessage is reported.
                      // For 70000 the test fails and trueMessage is reported. Non-numeric literals
                      // report nothing.
                      if (value.intValue < scala.math.pow(2, 16)) {
                        error(wrongMessage)
                      } else {
                        error(trueMessage)
                      }
                    }
                  }
                }
              }
              case _ =>
            }
            // UseOptionGetOrElse
            case "UseOptionGetOrElse" => tree match {
              /**
               * If the type in Option is the same as the type of the Else statement, and the Then statement has only method calls, the possibility of an alarm is excluded
               */
              case If(cond@_, thenp@_, elsep@_) => {
                // UseOptionGetOrElse
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Holds the Option's type argument, cut between the first [ and the first ]. For
                  // example, "Option[Int]" gives "Int".
                  var typeOfOption = ""
                  // Scans every node inside the then branch for a get-named selection on a
                  // receiver whose type prints with Option.
                  for (tree <- thenp) {
                    tree match {
                      case Select(value, method) => if (method.toString.contains("get") && value.tpe.toString().contains("Option")) {
                        typeOfOption = value.tpe.toString()
                        typeOfOption = typeOfOption.substring(typeOfOption.indexOf("[")+1, typeOfOption.indexOf("]"))
                        // Reports wrongMessage when the then branch has more than two direct
                        // children, or when the else branch's type differs from the Option's
                        // element type.
                        if (thenp.children.size > 2 || elsep.tpe.toString() != typeOfOption) {
                          error(wrongMessage)
                        }
                      }
                      case _ =>
                    }
                  }
                  // Scans the else branch the same way, but here wrongMessage needs the then
                  // branch's type to equal the element type.
                  for (tree <- elsep) {
                    tree match {
                      case Select(exp, method) => if (method.toString.contains("get") && exp.tpe.toString().contains("Option")) {

                        typeOfOption = exp.tpe.toString()
                        typeOfOption = typeOfOption.substring(typeOfOption.indexOf("[")+1, typeOfOption.indexOf("]"))
                        if (thenp.children.size > 2 || thenp.tpe.toString() == typeOfOption) {
                          error(wrongMessage)
                        }
                      }
                      case _ =>
                    }
                  }
                  // Reached after both scans whatever they reported, so trueMessage follows any
                  // wrongMessage for the same if.
                  error(trueMessage)
                }
              }
              case _ =>
            }
            case "UseQuantifierFuncNotFold" => tree match {
              // Matches a call whose only argument is a lambda, such as xs.foldLeft(z)((a, b) => a
              // + b).
              case Apply(_, List(Function(valueDef@_, body@_))) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Only the lambda body's direct children are tested, and each assignment among
                  // them reports wrongMessage. trueMessage is reported afterwards in every case.
                  for (tree <- body.children) {
                    tree match {
                      case Assign(lhs, rhs) => {
                        error(wrongMessage)
                      }
                      case _ =>
                    }
                  }
                  error(trueMessage)
                }
              }
              case _ =>
            }
            case "MergeNestedIfs" => tree match {
              case If(cond@_, thenp@_, elsep@_) => {
                // Only an if whose then branch is itself an if, with no block in between, is
                // judged.
                thenp match {
                  case If(cond1@_, thenp1@_, elsep1@_) => {
                    if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                      // Reports wrongMessage when either else branch has child trees. An absent
                      // else is a unit literal, which has no children.
                      if (elsep.children.length > 0 || elsep1.children.length > 0) {
                        error(wrongMessage)
                      } else {
                        error(trueMessage)
                      }
                    }
                  }
                  case _ =>
                }
              }
              case _ =>
            }
            case "UseLastOptionNotIf" => tree match {
              case If(cond@_, thenp@_, elsep@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  cond match {
                    // A bare identifier as the condition, as in if (flag), reports wrongMessage.
                    // Any other condition reports trueMessage.
                    case Ident(name) => error(wrongMessage)
                    case _ => error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "Method returning Any" => tree match {
              case DefDef(modifiers@_, name@_, tparams@_, vparamss@_, tpt, rhs@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Tested on the printed declared result type, so any type whose printed form
                  // contains Any also counts.
                  if (tpt.toString().contains("Any") || tpt.toString().contains("AnyRef")){
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "UnlikelyEquality" => tree match {
              case Apply(Select(lhs@_, method@_), List(rhs@_)) => {
                lhs match {
                  // Only comparisons whose receiver is a plain identifier are judged.
                  case Ident(name@_) => {
                    if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                      // $eq$eq and $bang$eq are the encoded names of == and !=. Other one-argument
                      // calls report nothing.
                      if (method.toString.contains("$eq$eq") || method.toString.contains("$bang$eq")) {
                        if (rhs.tpe.toString.contains("Any") || rhs.tpe.toString.contains("AnyRef")) {
                          error(wrongMessage)
                        }else {
                          error(trueMessage)
                        }
                      }
                    }
                  }
                  case _ =>
                }
              }
              case _ =>
            }
            case "TypeToType" => tree match {
              case Apply(Select(rcvr, method), _) => {
                if (tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // A toString call on a String-typed receiver reports wrongMessage. Any other
                  // selected call on the target line reports trueMessage.
                  if (rcvr.tpe.toString.contains("String") && method.toString.contains("toString")) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "DuplicateIfBranches" => tree match {
              // This case comes first so that an else-if chain is compared with the nested if's
              // branches. The plain If case below therefore only sees ifs whose else is not an If.
              case If(cond@_, thenp@_, elsep@If(cond1@_, thenp1@_,  elsep1@_)) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Branches are compared by printed form. wrongMessage is reported when the then
                  // branch differs from both the nested then and the nested else; otherwise
                  // trueMessage.
                  if (!thenp.toString.equals(thenp1.toString()) && !thenp.toString().equals(elsep1.toString())) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case If(cond@_, thenp@_, elsep@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  if (!thenp.toString.equals(elsep.toString())) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "Empty if expression" => tree match {
              case If(cond@_, thenp@_, elsep@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Both branches need zero child trees, as in if (c) {} with no else, where both
                  // branches are unit literals.
                  if (thenp.children.length == 0 && elsep.children.length == 0){
                    error(trueMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ => {}
            }
            case "While true loop" => tree match {
              case LabelDef(name@_, params@_, rhs@_) => {
                // After the typer a while loop is a LabelDef whose generated name contains while,
                // which sets it apart from other labels.
                if(name.toString.contains("while")) {
                  if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                    // Decided on the printed body: a return anywhere in it reports wrongMessage.
                    if (rhs.toString.contains("return")) {
                      error(wrongMessage)
                    }else {
                      error(trueMessage)
                    }
                  }
                }

              }
              case _ =>
            }
            case "InvariantCondition" => tree match {
              // Only == or != between two plain identifiers, such as a == b, is judged.
              case Apply(Select(left@Ident(name@_), method@_), List(right@Ident(name1@_))) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  if (method.toString.contains("$eq$eq") || method.toString.contains("$bang$eq")) {
                    // A var counts only if its ValDef was visited earlier in this same pass,
                    // because mutableSet is filled by the case below as the walk proceeds.
                    if (mutableSet.contains(tree.pos.source.path + " && " + left.name.toString)||mutableSet.contains(tree.pos.source.path + " && " +right.name.toString)){
                      error(wrongMessage)
                    }else {
                      error(trueMessage)
                    }
                  }
                }
              }
              case ValDef(modifiers@_, name@_, tpt@_, rhs@_) => {
                // Runs for every ValDef, whatever its position, so every var visited so far in the
                // unit is known.
                if (modifiers.isMutable) {
                  mutableSet.add(tree.pos.source.path + " && " + name.toString)
                }
              }
              case _ =>
            }
            case "InefficientUseOfListSize" => tree match {
              // Matches any call whose sole argument is a numeric literal, such as xs.size == 0 or
              // xs.length > 1.
              case Apply(method@_, List(value@Literal(v@_))) if v.isNumeric => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // A literal argument of 0 or 1 on the target line gives trueMessage. Any other
                  // numeric literal gives wrongMessage.
                  if (value.value.intValue == 0 || value.value.intValue == 1) {
                    error(trueMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            case "IdenticalStatements" => tree match {
              case block@Block(_, _) => {
                // Collects, in order, the block's children that are not on the target line, so its
                // last entry is the nearest earlier statement.
                var childList : List[Tree] = List[Tree]()
                for(childTree <- block.children) {
                  if(childTree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                    // Suppose x += 1 appears on two lines in a row and the second is the target.
                    // childList then ends with the first, the printed forms match and no
                    // wrongMessage is reported. trueMessage follows after the loop either way.
                    if (childList.isEmpty || childTree.toString() != childList.last.toString()) {
                      error(wrongMessage)
                    }
                  }else {
                    childList = childList :+ childTree
                  }
                }
                error(trueMessage)
              }
              case _ =>
            }
            // Avoid Traversable.size != 0
            case "Avoid Traversable.size != 0" => tree match {
              case Apply(method@_, List(value@Literal(v@_))) if v.isNumeric => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Same test as InefficientUseOfListSize: a numeric literal of 0 or 1 gives
                  // trueMessage, and any other gives wrongMessage.
                  if (value.value.intValue == 0 || value.value.intValue == 1) {
                    error(trueMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            // Empty interpolated string
            case "Empty interpolated string" => tree match {
              case Apply(fun@_, args@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // A function that prints with .+ is a concatenation such as s.+(x), and it
                  // reports wrongMessage. Any other call on the line reports trueMessage.
                  if (fun.toString().contains(".+")) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            //A Source.fromFile value that is never closed reports the wrong message
            case "CloseSourceFile" => tree match {
              case ValDef(modifiers@_, name@_, tpt@_, rhs@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Typed trees print fully qualified, so a Source.fromFile call shows as
                  // scala.io.Source.fromFile. Other vals on the line report nothing.
                  if (rhs.toString().startsWith("scala.io.Source.fromFile")){
                    // Looks the val's name up among the receivers of close calls in this file.
                    if (!closeFileSet.contains(tree.pos.source.path + " && " + name.toString)){
                      error(wrongMessage)
                    }else {
                      error(trueMessage)
                    }
                  }
                }
              }
              case _ =>
            }
            case "Use of Option.get" => tree match {
              case Select(left@Ident(name@_), right@_) => {
                // Matches a get-named selection on a plain identifier, such as opt.get. The name
                // test also admits names like getOrElse.
                if(right.toString.contains("get") && tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Reports wrongMessage when the identifier names an Option[Unit]-typed val from
                  // this file; otherwise trueMessage.
                  if (notEmptyOptionSet.contains(tree.pos.source.path + " && " + left.name.toString)) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "UndesirableTypeInference" => tree match {
              case ValDef(modifiers@_, name@_, tpt@_, rhs@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Both outcomes of this test report wrongMessage, so every val on the target
                  // line gets wrongMessage.
                  if (!rhs.tpe.toString().contains("Any")){
                    error(wrongMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            case "UnnecessaryElseBranch" => tree match {
              case If(cond@_, thenp@_, elsep@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Either shape of condition reports wrongMessage, so every if on the target line
                  // gets wrongMessage.
                  cond match {
                    case Literal(_) => error(wrongMessage)
                    case _ => error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            case "EmptyStringInterpolator" => tree match {
              case Apply(method@_, arg@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Both outcomes report wrongMessage for every call on the target line.
                  if (method.toString().contains(".+")){
                    error(wrongMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            case "Empty while block" => tree match {
              case LabelDef(name@_, params@_, rhs@_) => {
                rhs match {
                  // A while loop's label body is an If of condition, body and unit exit, so the
                  // condition can be read directly.
                  case If(condition@_, body@_, unit@_) => {
                    if (name.toString.contains("while")){
                      if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                        // A condition that prints with true or false, such as while (true),
                        // reports trueMessage.
                        if (condition.toString.contains("true") || condition.toString().contains("false")) {
                          error(trueMessage)
                        }else {
                          error(wrongMessage)
                        }
                      }
                    }
                  }
                  case _ =>
                }
              }
              case _ =>
            }
            case "IdenticalIfElseCondition" => tree match {
              case If(condition@_, body@_, elseBody@_) => {
                // Holds the printed conditions of the whole else-if chain, starting with this if's
                // own condition.
                var condList = List[String]()
                condList = condList :+ condition.toString()
                condList = condList ::: getSubConditions(elseBody)
                for (child <- tree) {
                  // Here the path test is reversed: the configured path must contain the file's
                  // path. wrongMessage needs all conditions to be distinct. Conditions a, b, c
                  // give 3 entries and a 3-element set, while a, b, a give 3 against 2.
                  if (child.pos.line.toString == line && path.contains(child.pos.source.path) && condList.length == condList.toSet.toList.length){
                    error(wrongMessage)
                  }
                }
                error(trueMessage)
              }
              case _ =>
            }
            case "UseMinOrMaxNotSort" => tree match {
              // Matches a curried, type-applied call followed by a selection, such as
              // xs.sortBy[Int](f)(ord).head, and binds func to the collection receiver.
              case Select(Apply(Apply(TypeApply(Select(func@_, _), typeArgs@_), predicate@_), args@_), toMin@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // A receiver that is not a plain identifier, such as a call result, reports
                  // wrongMessage.
                  if (!func.isInstanceOf[Ident] ) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "Incorrectly named exceptions" => tree match {
              case ClassDef(modifiers@_, name@_, tparams@_, Template(parents@_, self@_, body@_)) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // report when a parent's name contains Throw
                  for(parent <- parents) {
                    // Parents are matched on printed text, so a parent like Throwable matches.
                    if(parent.toString().contains("Throw")) {
                      error(wrongMessage)
                    }
                  }
                  error(trueMessage)
                }
              }
              case _ =>
            }
            // There is always the same value at return
            case "InvariantReturn" => tree match {
              case DefDef(modifiers@_, name@_, tparams@_, vparamss@_, tpt@_, rhs@_) => {
                for (childTree <- rhs) {
                  // Any node of the body on the target line reports wrongMessage when the body has
                  // more than one direct child. The path test is reversed, as in
                  // IdenticalIfElseCondition.
                  if (childTree.pos.line.toString == line && path.contains(childTree.pos.source.path) && rhs.children.length > 1) {
                    error(wrongMessage)
                  }
                }
                error(trueMessage)
              }
              case _ =>
            }
            case "Use of asInstanceOf" => tree match {
              case Select(qual@_, name@_) => {
                if (name.toString().contains("asInstanceOf")) {
                  if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                    // Reports wrongMessage when the same printed receiver is tested with
                    // isInstanceOf somewhere in this file, as in x.isInstanceOf[A] before
                    // x.asInstanceOf[A].
                    if (isInstanceVariableSet.contains(tree.pos.source.path + " && " +qual.toString())) {
                      error(wrongMessage)
                    }else {
                      error(trueMessage)
                    }
                  }
                }
              }
              case _ =>
            }
            case "Use of Try.get" => tree match {
              // Try is the compiler's try/catch tree node here, so any node inside a try block on
              // the target line reports wrongMessage.
              case Try(block@_, catches@_, finalizer@_) => {
                for (childTree <- block) {
                  if (childTree.pos.line.toString == line && path.contains(childTree.pos.source.path)) {
                    error(wrongMessage)
                  }
                }
                error(trueMessage)
              }
              case _ =>
            }
            case "Null assignment" => tree match {
              case ValDef(modifiers@_, name@_, tpt@_, rhs@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // A var reports wrongMessage and a val reports trueMessage.
                  if (modifiers.isMutable) {
                    error(wrongMessage)
                  }else {
                    error(trueMessage)
                  }
                }
              }
              case _ =>
            }
            case "Constant if expression" => tree match {
              case If(cond@_, thenp@_, elsep@_) => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  // Decided on printed text, so a condition that merely contains true or false
                  // inside a name also counts.
                  if (cond.toString().contains("true") || cond.toString().contains("false")) {
                    error(trueMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            case "Avoid Traversable.size == 0" => tree match {
              case Apply(method@_, List(value@Literal(v@_))) if v.isNumeric => {
                if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                  if (value.value.intValue == 0 || value.value.intValue == 1) {
                    error(trueMessage)
                  }else {
                    error(wrongMessage)
                  }
                }
              }
              case _ =>
            }
            // There is no position test here, so every node visited reports wrongMessage.
            case "IdenticalIfCondition" => error(wrongMessage)
            case "Empty catch block" =>  tree match {
              case Try(block@_, catches@_, finalizer@_) => {
                val size = catches.length
                // Walks catch cases by index so the last one can be told apart. With three cases
                // and the target at index 1, 1 < 2 reports wrongMessage; with the target at index
                // 2, nothing is reported here.
                for (i <- 0 to size - 1) {
                  val caseDef = catches(i)
                  if(caseDef.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                    // Determine if it is not the last block of catch
                    if(i < size - 1) {
                      error(wrongMessage)
                    }
                  }
                }
                error(trueMessage)
              }
              case _ =>
            }
            case _ =>
          }
        }
      }
    }
  }

  // traverse after phase Parser
  private object RepairPluginAfterParser extends PluginComponent with TypingTransformers with Transform {
    /**
     * The same shared Global as the other component, so treeCopy and Tree here belong to the
     * running compiler.
     */
    override val global: Global = RepairPlugin.this.global

    import global._

    override val phaseName = "RepairPlugin-parser"
    /**
     * Runs right after parsing, on untyped trees, so its cases match on shapes and names only.
     * Later phases type the rewritten trees.
     */
    override val runsAfter = List("parser")

    /**
     * Transform calls this once per unit and runs the returned transformer over the unit's body.
     */
    protected def newTransformer(unit: CompilationUnit) = new Transformer(unit)

    class Transformer(unit: CompilationUnit) extends TypingTransformer(unit) {
      /**
       * Returns the tree that replaces the given node. A branch that returns a copy without
       * super.transform leaves that copy's subtrees unvisited. The other branches recurse, so
       * deeper nodes are reached.
       */
      override def transform(tree: Tree): Tree = {
        check match {
          // UnusedParameter
          case "UnusedParameter" => tree match {
            case DefDef(mods, methodName, tparams, vparamss, tpt, rhs) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              var newVparamss = List[List[ValDef]]()
              // With the comment "Parameter count is never used", nameStart is 10, the search for
              // a space starts at 11 and finds 15, so parameterName is "count".
              val nameStart = comment.indexOf("Parameter ") + "Parameter ".length()
              val nameEnd = comment.indexOf(" ", nameStart + 1)
              // get parameter name
              val parameterName = comment.substring(nameStart, nameEnd)
              // Keeps every parameter list and drops only parameters named parameterName. A list
              // that loses its only parameter stays as an empty list.
              for (list <- vparamss) {
                var newList = List[ValDef]()
                for (valDef@ValDef(mods, name, tpt, rhs) <- list) {
                  if (!name.toString.equals(parameterName)) {
                    newList = newList :+ valDef
                  }
                }
                newVparamss = newVparamss :+ newList
              }
              // The copy is transformed again, so nested definitions in the body are still
              // visited.
              super.transform(treeCopy.DefDef(tree, mods, methodName, tparams, newVparamss, tpt, rhs))
            } else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          //Parameterless methods returns unit
          case "Parameterless methods returns unit" => tree match {
            case DefDef(mods, methodName, tparams, vparamss, tpt, rhs) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              // One empty parameter list, so def f: Unit becomes def f(): Unit. The copy is
              // returned without visiting its body.
              val newVparamss = List(List())
              treeCopy.DefDef(tree, mods, methodName, tparams, newVparamss, tpt, rhs)
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          case "UseOptionForallNotPatMatch" => tree match {
            case Match(selector, cases) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)){
              // Reports wrongMessage for a match without exactly two cases, and again for each
              // case whose body has two or more direct children. The tree is returned unchanged
              // and not descended.
              if (cases.length != 2) {
                error(wrongMessage)
              }
              for (caseDef <- cases){
                if (caseDef.body.children.length >= 2) {
                  error(wrongMessage)
                }
              }
              tree
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          case "IdenticalCaseBodies" => tree match {
            case Match(selector, cases) => {
              // Holds the printed case bodies seen so far in this match. Each case is tested
              // before its own body is added.
              val caseSet = scala.collection.mutable.HashSet[String]()
              for (caseDef <- cases){
                // For bodies 1, 2, 1 with the third case as target, 1 is already in the set and
                // nothing is reported. A first occurrence on the target line reports wrongMessage.
                if (caseDef.pos.line.toString == line && caseDef.pos.source.path.contains(path) && !caseSet.contains(caseDef.body.toString)) {
                  error(wrongMessage)
                }
                caseSet.add(caseDef.body.toString)
              }
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // AssigningOptionToNull
          case "AssigningOptionToNull" => tree match {
            case ValDef(mods, name, tpt, rhs) if (tree.pos.line.toString == line && tree.pos.source.path.contains(path)) =>
              // Replaces the val's initializer with the identifier None. newName keeps the
              // term-name kind of the val's name.
              treeCopy.ValDef(tree, mods, name, tpt, treeCopy.Ident(tree, name.newName("None")))
            case Assign(ident@Ident(identName), rhs) if (tree.pos.line.toString == line && tree.pos.source.path.contains(path)) =>
              // x = null becomes x = None. Only assignments to a plain identifier are rewritten.
              treeCopy.Assign(tree, ident, treeCopy.Ident(ident, ident.name.newName("None")))
            case DefDef(mods, methodName, tparams, vparamss, tpt, rhs) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              // A def on the target line gets None as its whole body.
              treeCopy.DefDef(tree, mods, methodName, tparams, vparamss, tpt, treeCopy.Ident(tree, methodName.newName("None")))
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          case "Use of Map.get().getOrElse instead of Map.getOrElse" => tree match {
            // Matches m.get(k).getOrElse(d), binding func to m, key to k and value to d.
            case Apply(Select(Apply(Select(func@_, method@_), List(key@_)), getOrElse@_), List(value@_)) => {
              if(tree.pos.line.toString == line && tree.pos.source.path.contains(path) && method.toString == "get" && getOrElse.toString == "getOrElse") {
                // m.get(k).getOrElse(d) becomes m.getOrElse(k, d). This happens only when the
                // inner method is exactly get and the outer one getOrElse.
                treeCopy.Apply(tree, treeCopy.Select(tree, func, method.newName("getOrElse")), List(key, value))
              }else {
                super.transform(tree)
              }
            }
            case _ => super.transform(tree)
          }
          // Unnecessary conversion
          case "Unnecessary conversion" => tree match {
            case Select(qualifier, name) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              // Any member whose name starts with to counts, such as toString or toList.
              if (name.toString().startsWith("to")) {
                qualifier match {
                  case Select(prefix, member) =>
                    // The outer node is rebuilt from the qualifier's parts, so a.b.toInt becomes
                    // a.b and x.toInt becomes x.
                    treeCopy.Select(tree, prefix, member)
                  case Ident(name) => treeCopy.Ident(tree, name)
                  case _ => super.transform(tree)
                }
              }else {
                super.transform(tree)
              }
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // Unused parameter
          case "Unused parameter" => tree match {
            // Same rewrite as UnusedParameter: the name after "Parameter " in comment is dropped
            // from every parameter list.
            case DefDef(mods, methodName, tparams, vparamss, tpt, rhs) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              var newVparamss = List[List[ValDef]]()
              val nameStart = comment.indexOf("Parameter ") + "Parameter ".length()
              val nameEnd = comment.indexOf(" ", nameStart + 1)
              // get parameter name
              val parameterName = comment.substring(nameStart, nameEnd)
              for (list <- vparamss) {
                var newList = List[ValDef]()
                for (valDef@ValDef(mods, name, tpt, rhs) <- list) {
                  if (!name.toString.equals(parameterName)) {
                    newList = newList :+ valDef
                  }
                }
                newVparamss = newVparamss :+ newList
              }
              super.transform(treeCopy.DefDef(tree, mods, methodName, tparams, newVparamss, tpt, rhs))
            } else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // Variable shadowing
          case "Variable shadowing" => tree match {
            // Definitions are never judged themselves; only their contents are, through the
            // recursion.
            case DefDef(mods, methodName, tparams, vparamss, tpt, rhs) => {
              super.transform(tree)
            }
            // Every non-definition node on the target line reports wrongMessage, so one line can
            // report several times.
            case _ => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)){
              error(wrongMessage)
              super.transform(tree)
            }else {
              super.transform(tree)
            }
          }
          // UseHeadNotApply
          case "UseHeadNotApply" => tree match {
            // xs(0) becomes xs.head.
            case Apply(left@Ident(name), List(right@Literal(_))) => if(right.value.value == 0 && tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              treeCopy.Select(tree, left, left.name.newName("head"))
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // UseExistsNotFindIsDefined
          case "UseExistsNotFindIsDefined" => tree match {
            case Select(Apply(Select(qualifier, name), body@_), isDefined@_) => {
              if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                var newSelectNode = tree
                // xs.find(_ == 3).isDefined becomes xs.contains(3). If several == tests in the
                // lambda take a literal, the last one visited supplies the argument.
                if (isDefined.toString().contains("isDefined") && name.toString().contains("find") && body(0).isInstanceOf[Function]) {
                  val functionNode = body(0).asInstanceOf[Function]
                  for (bodyTree <- functionNode.body) {
                    bodyTree match {
                      // Matches a comparison of anything with a literal, such as _ == 3, and
                      // reuses that literal as the contains argument.
                      case Apply(Select(_, op), List(Literal(Constant(value)))) if op.toString == "$eq$eq" =>
                        newSelectNode = treeCopy.Apply(tree, treeCopy.Select(tree, qualifier, name.newName("contains")), List(Literal(Constant(value))))
                      case _ =>
                    }
                  }
                }
                newSelectNode
              }else {
                super.transform(tree)
              }
            }
            case _ => super.transform(tree)
          }
          // UseUntilNotToMinusOne
          case "UseUntilNotToMinusOne" => tree match {
            // Matches a selected call on a single literal. n - 1 is a call of the encoded $minus,
            // whose name contains minus.
            case Apply(select@Select(exp1@_, op@_), List(Literal(value))) =>
              if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                // The literal 1 becomes 0. For 0 to n - 1 on the target line, the outer call falls
                // to the default branch, its Select becomes 0 until and its argument becomes n -
                // 0, giving 0 until n - 0.
                if (op.toString().contains("minus") && value.intValue == 1) {
                  treeCopy.Apply(tree, select, List(Literal(Constant(0))))
                }else {
                  super.transform(tree)
                }
              }else {
                super.transform(tree)
              }
            case select@Select(qualifier, name) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              if (name.toString() == "to") {
                treeCopy.Select(tree, qualifier, name.newName("until"))
              } else {
                super.transform(select)
              }
            }
            else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // UseLastNotReverseHead
          case "UseLastNotReverseHead" => tree match {
            // xs.reverse.head becomes xs.last. Other chained selections on the line are returned
            // unchanged, without recursion.
            case Select(Select(qualifier, name1), name2) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              var newSelectNode = tree
              if (name1.toString().contains("reverse") && name2.toString().contains("head")) {
                newSelectNode = treeCopy.Select(tree, qualifier, name2.newName("last"))
              }
              newSelectNode
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          //NumberInstanceOf
          case "NumberInstanceOf" => tree match {
            // Matches a type application with a single named type argument, such as
            // x.asInstanceOf[Int].
            case TypeApply(fun, List(tpt@Ident(targetType))) => {
              fun match {
                case select@Select(exp, method) => {
                  if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                    var newNode = tree
                    if (method.toString().contains("asInstanceOf")){
                      // x.asInstanceOf[Int] becomes the selection x.toInt, with no type application left.
                      newNode = treeCopy.Select(select, exp, method.newName("to"+targetType.toString()))
                    }
                    newNode
                  }
                  else {
                    super.transform(tree)
                  }
                }
                case _ => super.transform(tree)
              }
            }
            case _ => super.transform(tree)
          }
          // UseExistsNotFilterIsEmpty
          case "UseExistsNotFilterIsEmpty" => tree match {
            case Select(Apply(Select(qualifier, name), body@_), isEmpty@_) => {
              if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
                var newSelectNode : Tree = tree
                // xs.filter(_ == 3).isEmpty becomes !xs.contains(3). If several == tests with a
                // literal are present, the last one wins.
                if (isEmpty.toString().contains("isEmpty") && name.toString().contains("filter") && body(0).isInstanceOf[Function]) {
                  val functionNode = body(0).asInstanceOf[Function]
                  for (bodyTree <- functionNode.body) {
                    bodyTree match {
                      case Apply(Select(_, op), List(Literal(Constant(value)))) if op.toString == "$eq$eq" =>
                        var selectNode = treeCopy.Select(tree, qualifier, name.newName("contains"))
                        var applyNode = treeCopy.Apply(tree, selectNode, List(Literal(Constant(value))))
                        // unary_$bang is the encoded name of prefix !, so the contains call is
                        // wrapped as !xs.contains(3).
                        newSelectNode = treeCopy.Select(tree, applyNode, name.newName("unary_$bang"))
                      case _ =>
                    }
                  }

                }
                newSelectNode
              } else {
                super.transform(tree)
              }

            }
            case _ => super.transform(tree)
          }
          //Var could be val
          case "Var could be val" => tree match {
            case valDef@ValDef(modifiers, name, tpt, rhs) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              // clear the MUTABLE flag
              treeCopy.ValDef(tree, modifiers.&~(Flags.MUTABLE), name, tpt, rhs)
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          case "Lonely sealed trait" => tree match {
            case ClassDef(mods, name, tparams, impl) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              // Appends _change_name to the declared name, so trait Shape becomes
              // Shape_change_name. The body is kept and not visited.
              treeCopy.ClassDef(tree, mods, name.newName(name.toString + "_change_name"), tparams, impl)
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // Broken odd check
          case "Broken odd check" => tree match {
            // Only == against a literal is rewritten.
            case Apply(Select(exp@_, op@_), List(right@Literal(_))) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path) && (op.toString() == "$eq$eq")) {
              // The operator becomes != and the literal's value is replaced by 0 through copy, so
              // x % 2 == 1 becomes x % 2 != 0.
              treeCopy.Apply(tree, treeCopy.Select(tree, exp, op.newName("$bang$eq")), List(treeCopy.Literal(tree, right.value.copy(0))))
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          case "UnextendedSealedTrait" => tree match {
            // Same rename as Lonely sealed trait.
            case ClassDef(mods, name, tparams, impl) => if(tree.pos.line.toString == line && tree.pos.source.path.contains(path)) {
              treeCopy.ClassDef(tree, mods, name.newName(name.toString + "_change_name"), tparams, impl)
            }else {
              super.transform(tree)
            }
            case _ => super.transform(tree)
          }
          // Any other check leaves the tree as parsed and only visits its children.
          case _ => super.transform(tree)
        }
      }
    }
  }
}
