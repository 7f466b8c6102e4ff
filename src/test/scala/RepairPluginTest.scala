/*
 * Runs a parameterized JUnit test over a table of checks, each with a source for object Ex and the
 * lines a warning may point at. For each line, compile writes warning.txt and Ex.scala to the
 * working directory and compiles them with the plug-in loaded. It collects the reported errors as
 * verdicts, the tree printed after RepairPlugin-parser and, when asked, what Ex.main prints.
 * givesItsVerdictOrRepair checks these against each line's Gives, and leavesOtherLinesAlone points
 * the warning at an inserted comment line. Every compile rewrites the same two files, so compiles
 * must run one at a time.
 */
import java.io.{ByteArrayOutputStream, File}
import java.net.URLClassLoader
import java.nio.file.{Files, Paths}
import java.util.Arrays

import org.junit.Assert._
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.Parameterized
import org.junit.runners.Parameterized.Parameters

import scala.tools.nsc.{Global, Settings}
import scala.tools.nsc.reporters.StoreReporter

// What a line gives: the verdicts reported, a text the tree after RepairPlugin-parser holds, and
// what the compiled program prints (null: not run).
case class Gives(verdicts: Set[String], tree: String = "", prints: String = null)

// One row a check: its name, a source Ex.scala, what each line tried gives, and the verdicts it may
// give for nodes off the line in warning.txt.
case class Row(check: String, source: String, lines: Seq[(Int, Gives)], offLine: Set[String] = Set(), comment: String = "")

/**
 * Holds the expected-result table and the compile helper that both tests in the class below share.
 */
object RepairPluginTest {
  /**
   * The exact message texts the plug-in is expected to report as errors; a line's verdicts must
   * equal the chosen set exactly.
   */
  val W = "This warning is wrong"
  val T = "This warning is true"
  /**
   * Verdict-only results: tree stays "", which any printed tree contains, and prints stays null,
   * so the program is not run.
   */
  val wrong = Gives(Set(W))
  val right = Gives(Set(T))
  val both = Gives(Set(W, T))
  /**
   * A repair gives no verdicts, expects the tree text after the parser phase, and runs the program
   * when prints is given.
   */
  def repair(tree: String, prints: String = null) = Gives(Set(), tree, prints)

  // members of object Ex from line 2 on
  def obj(members: String*) = ("object Ex {" +: members :+ "}").mkString("\n")
  // statements of Ex.main from line 3 on
  def main(body: String*) = obj("def main(args: Array[String]): Unit = {" +: body :+ "}": _*)

  val sizeSource = main("val xs = List(1, 2)", "println(xs.size == 0)", "if (xs.size > 5) println(\"big\")")
  val interpolated = main("val x = 1", "println(s\"abc\")", "println(\"a\" + x)")
  val sealedTrait = obj("sealed trait Foo", "def main(args: Array[String]): Unit = println(\"ok\")")
  /**
   * The body of f never reads c, and f(1) gives 1 + 1, so a run prints 2.
   */
  val unused = obj("def f(a: Int, c: Int = 0): Int = a + 1", "def main(args: Array[String]): Unit = println(f(1))")

  /**
   * Rows down to the marker expect verdicts only; the rows after it expect repaired trees and,
   * where prints is given, program output.
   */
  val rows = Seq(
    // judged after refchecks
    Row("Comparing unrelated types", main("val c: Char = 'a'", "if (c == 97) println(\"a\")", "println(c == 70000)"), Seq(4 -> wrong, 5 -> right)),
    Row("UseOptionGetOrElse", main("var o: Option[Int] = Some(1); var d = 0", "println(if (o.isDefined) o.get else d)", "println(if (o.isDefined) o.get else \"none\")"), Seq(4 -> right, 5 -> both)),
    Row("UseQuantifierFuncNotFold", main("val xs = List(1, 2); var n = 0", "println(xs.foldLeft(false)((a, x) => a || x > 1))", "xs.foreach { x => n = x; () }"), Seq(4 -> right, 5 -> both)),
    Row("MergeNestedIfs", main("val a = args.length", "if (a > 0) { if (a > 1) println(\"x\") }", "if (a > 0) { if (a > 1) println(\"x\") } else println(\"y\")"), Seq(4 -> right, 5 -> wrong)),
    Row("UseLastOptionNotIf", main("val b = args.isEmpty", "val r = if (b) Some(1) else None", "val s = if (args.length > 1) Some(1) else None"), Seq(4 -> wrong, 5 -> right)),
    Row("Method returning Any", obj("def f(x: Int): Any = x", "def g(x: Int): Int = x"), Seq(2 -> wrong, 3 -> right)),
    Row("UnlikelyEquality", main("val a: Int = 1; val b: Any = 1; val c: String = \"s\"", "println(a == b)", "println(a == c)"), Seq(4 -> wrong, 5 -> right)),
    Row("TypeToType", main("val s = \"abc\"", "println(s.trim.toString())", "println(s.length)"), Seq(4 -> both, 5 -> right)),
    Row("DuplicateIfBranches", main("val a = args.length", "if (a > 0) println(\"x\") else println(\"x\")", "if (a > 0) println(\"x\") else println(\"y\")",
      "if (a > 0) println(\"x\") else if (a > 1) println(\"y\") else println(\"x\")"), Seq(4 -> right, 5 -> wrong, 6 -> both)),
    Row("Empty if expression", main("if (args.isEmpty) {} else {}", "if (args.isEmpty) println(\"x\")"), Seq(3 -> right, 4 -> wrong)),
    Row("While true loop", obj("def f(): Int = {", "var i = 0", "while (true) { i += 1; if (i > 3) return i }", "i", "}", "def g(): Unit = {", "var i = 0",
      "while (true) { i += 1 }", "}"), Seq(4 -> wrong, 9 -> right)),
    Row("InvariantCondition", main("var a = 1; val b = 2; val c = 3", "println(a == b)", "println(b == c)"), Seq(4 -> wrong, 5 -> right)),
    Row("InefficientUseOfListSize", sizeSource, Seq(4 -> right, 5 -> wrong)),
    Row("IdenticalStatements", main("println(\"a\")", "println(\"a\")", "println(\"b\")"), Seq(3 -> both, 4 -> right, 5 -> both), Set(T)),
    Row("Avoid Traversable.size != 0", sizeSource, Seq(4 -> right, 5 -> wrong)),
    Row("Empty interpolated string", interpolated, Seq(4 -> right, 5 -> both)),
    Row("CloseSourceFile", main("val a = scala.io.Source.fromFile(\"Ex.scala\")", "val b = scala.io.Source.fromFile(\"Ex.scala\")", "b.close()"), Seq(3 -> wrong, 4 -> right)),
    Row("Use of Option.get", main("val a: Option[Unit] = Option(())", "val b: Option[Int] = Some(1)", "println(a.get)", "println(b.get)"), Seq(5 -> wrong, 6 -> right)),
    Row("UndesirableTypeInference", main("val a = if (args.isEmpty) 1 else \"s\"", "val b = 1"), Seq(3 -> wrong, 4 -> wrong)),
    Row("UnnecessaryElseBranch", main("if (args.isEmpty) println(\"x\") else println(\"y\")"), Seq(3 -> wrong)),
    Row("EmptyStringInterpolator", interpolated, Seq(4 -> wrong)),
    Row("Empty while block", main("var done = true; var i = 0", "while (done == false) {}", "while (i < 0) {}"), Seq(4 -> right, 5 -> wrong)),
    Row("IdenticalIfElseCondition", main("val a = args.length", "if (a == 1) println(\"x\") else if (a == 2) println(\"y\") else if (a == 1) println(\"z\")"), Seq(4 -> both), Set(T)),
    Row("UseMinOrMaxNotSort", main("val xs = List(3, 1, 2)", "println(xs.sortBy(x => x).head)", "println(List(3, 1).sortBy(x => x).head)"), Seq(4 -> right, 5 -> wrong)),
    Row("Incorrectly named exceptions", obj("class Oops extends Throwable", "class Thing extends Exception"), Seq(2 -> both, 3 -> right)),
    Row("InvariantReturn", obj("def f(x: Int): Int = {", "println(x)", "1", "}", "def g(x: Int): Int =", "1"), Seq(4 -> both, 7 -> right), Set(T)),
    Row("Use of asInstanceOf", obj("def f(x: Any): Int = if (x.isInstanceOf[Int]) x.asInstanceOf[Int] else 0", "def g(y: Any): Int = y.asInstanceOf[Int]"), Seq(2 -> wrong, 3 -> right)),
    Row("Use of Try.get", main("try {", "println(scala.util.Try(1).get)", "} catch { case e: Exception => println(\"e\") }", "println(scala.util.Try(2).get)"), Seq(4 -> both, 6 -> right), Set(T)),
    Row("Null assignment", main("var a: String = null", "val b: String = null"), Seq(3 -> wrong, 4 -> right)),
    Row("Constant if expression", main("var done = true", "if (done == true) println(\"x\")", "if (done) println(\"y\")"), Seq(4 -> right, 5 -> wrong)),
    Row("Avoid Traversable.size == 0", sizeSource, Seq(4 -> right, 5 -> wrong)),
    Row("IdenticalIfCondition", main("println(1)"), Seq(3 -> wrong), Set(W)),
    Row("Empty catch block", main("try println(\"x\") catch {", "case e: RuntimeException =>", "case e: Exception =>", "}"), Seq(4 -> both, 5 -> right), Set(T)),
    // repaired after parser
    Row("UnusedParameter", unused, Seq(2 -> repair("def f(a: Int): Int", "2")), comment = "Parameter c is never used"),
    Row("Parameterless methods returns unit", obj("def f: Unit = println(\"hi\")", "def main(args: Array[String]): Unit = f"), Seq(2 -> repair("def f(): Unit", "hi"))),
    Row("UseOptionForallNotPatMatch", main("val o: Option[Int] = Some(1)", "println(o match { case Some(x) => x; case None => 0 })",
      "println(o match { case Some(1) => 1; case Some(x) => x + 1; case None => 0 })"), Seq(4 -> Gives(Set(), prints = "1\n1"), 5 -> wrong)),
    Row("IdenticalCaseBodies", main("args.length match {", "case 0 => println(\"a\")", "case 1 => println(\"a\")", "case _ => println(\"b\")", "}"), Seq(4 -> wrong, 5 -> Gives(Set(), prints = "a"), 6 -> wrong)),
    Row("AssigningOptionToNull", obj("def g: Option[Int] = null", "def main(args: Array[String]): Unit = {", "var o: Option[Int] = null", "println(o)", "o = null", "println(o + \" \" + g)", "}"),
      Seq(2 -> repair("def g: Option[Int] = None", "null\nnull None"), 4 -> repair("var o: Option[Int] = None", "None\nnull null"), 6 -> repair("o = None", "null\nNone null"))),
    Row("Use of Map.get().getOrElse instead of Map.getOrElse", main("val m = Map(1 -> \"a\")", "println(m.get(2).getOrElse(\"z\"))"), Seq(4 -> repair("println(m.getOrElse(2, \"z\"))", "z"))),
    Row("Unnecessary conversion", main("val x = 3", "println(x.toInt)", "println(args.length.toString)"), Seq(4 -> repair("println(x)", "3\n0"), 5 -> repair("println(args.length)", "3\n0"))),
    Row("Unused parameter", unused, Seq(2 -> repair("def f(a: Int): Int", "2")), comment = "Parameter c is never used"),
    Row("Variable shadowing", main("val x = 1", "println(x)"), Seq(3 -> wrong)),
    Row("UseHeadNotApply", main("val xs = List(7, 8)", "val y = xs(0)", "println(y)"), Seq(4 -> repair("val y = xs.head", "7"))),
    Row("UseExistsNotFindIsDefined", main("val xs = List(3, 1, 2)", "println(xs.find(_ == 3).isDefined)", "println(xs.find(_ > 3).isDefined)"),
      Seq(4 -> repair("println(xs.contains(3))", "true\nfalse"), 5 -> Gives(Set(), prints = "true\nfalse"))),
    Row("UseUntilNotToMinusOne", main("val n = 3", "for (i <- 0 to n - 1) print(i)", "println((0 to n - 1).toList)"),
      Seq(4 -> repair("0.until(n.$minus(0)).foreach", "012List(0, 1, 2)"), 5 -> repair("println(0.until(n.$minus(0)).toList)", "012List(0, 1, 2)"))),
    Row("UseLastNotReverseHead", main("val xs = List(3, 1, 2)", "println(xs.reverse.head)"), Seq(4 -> repair("println(xs.last)", "2"))),
    Row("NumberInstanceOf", main("val d: Double = 3.5", "println(d.asInstanceOf[Int] + 1)"), Seq(4 -> repair("println(d.toInt.$plus(1))", "4"))),
    Row("UseExistsNotFilterIsEmpty", main("val xs = List(3, 1, 2)", "println(xs.filter(_ == 3).isEmpty)", "println(xs.filter(_ > 3).isEmpty)"),
      Seq(4 -> repair("println(xs.contains(3).unary_$bang)", "false\ntrue"), 5 -> Gives(Set(), prints = "false\ntrue"))),
    Row("Var could be val", main("var x = 1", "println(x)"), Seq(3 -> repair("val x = 1", "1"))),
    Row("Lonely sealed trait", sealedTrait, Seq(2 -> repair("sealed abstract trait Foo_change_name", "ok"))),
    Row("Broken odd check", main("val n = -3", "println(n % 2 == 1)"), Seq(4 -> repair("println(n.$percent(2).$bang$eq(0))", "true"))),
    Row("UnextendedSealedTrait", sealedTrait, Seq(2 -> repair("sealed abstract trait Foo_change_name", "ok")))
  )

  /**
   * Each row becomes one test instance built from (check, row), and {0} names the test after the
   * check.
   */
  @Parameters(name = "{0}")
  def parameters(): java.util.Collection[Array[AnyRef]] = Arrays.asList(rows.map(row => Array[AnyRef](row.check, row)): _*)

  // the plug-in's classes folder, which holds scalac-plugin.xml, as scalac -Xplugin: takes it
  val pluginDir = new File(getClass.getResource("/scalac-plugin.xml").toURI).getParent
  /**
   * The location that holds Option's class, the Scala library, is handed to scalac as its
   * classpath so Ex.scala can resolve List, Option and println.
   */
  val libraryJar = new File(classOf[Option[_]].getProtectionDomain.getCodeSource.getLocation.toURI).getPath

  /**
   * tree is all text printed during compilation; prints is the program's output with surrounding
   * whitespace trimmed.
   */
  case class Compiled(verdicts: Set[String], tree: String, prints: String)

  // Writes warning.txt and Ex.scala to the working directory, compiles Ex.scala with the real
  // scalac and the plug-in, and runs Ex.main when asked to and the source compiled.
  def compile(check: String, comment: String, line: Int, source: String, run: Boolean): Compiled = {
    // warning.txt holds four lines in order: check name, comment, file name and target line
    // number.
    Files.write(Paths.get("warning.txt"), Arrays.asList(check, comment, "Ex.scala", line.toString))
    Files.write(Paths.get("Ex.scala"), source.getBytes("UTF-8"))
    // A fresh classes folder for each call keeps the loader in this call from finding classes left
    // by an earlier compile.
    val out = Files.createTempDirectory(Paths.get("").toAbsolutePath, "classes").toFile
    val settings = new Settings
    // -Xprint makes scalac print the tree after the plug-in's parser phase, which the next steps
    // capture.
    settings.processArguments(List("-Xplugin:" + pluginDir, "-Xprint:RepairPlugin-parser", "-classpath", libraryJar, "-d", out.getPath), true)
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    val tree = new ByteArrayOutputStream
    // Anything the compiler prints while this block runs goes to the buffer, so the printed tree
    // lands in the buffer too.
    Console.withOut(tree) { new global.Run().compile(List("Ex.scala")) }
    // Only ERROR entries count as verdicts; warnings and infos from scalac or the plug-in are
    // ignored.
    val verdicts = reporter.infos.filter(_.severity == reporter.ERROR).map(_.msg).toSet
    val prints = new ByteArrayOutputStream
    // The run is skipped when any error was reported, so prints stays empty for lines that give
    // verdicts.
    if (run && verdicts.isEmpty) Console.withOut(prints) {
      // The loader delegates to the test's own loader, so Ex finds the Scala library already on
      // the test classpath.
      val ex = new URLClassLoader(Array(out.toURI.toURL), getClass.getClassLoader).loadClass("Ex")
      // The empty array is passed as the single main argument, so args.length is 0; for example,
      // Unnecessary conversion prints 3 and then 0.
      ex.getMethod("main", classOf[Array[String]]).invoke(null, Array[String]())
    }
    // Trimming drops the newline println ends with, so output from println(xs.last) compares equal
    // to "2".
    Compiled(verdicts, tree.toString, prints.toString.trim)
  }
}

/**
 * The Parameterized runner builds one instance of this class for each entry of parameters, passing
 * the check name and the row.
 */
@RunWith(classOf[Parameterized])
class RepairPluginTest(name: String, row: Row) {
  import RepairPluginTest._

  /**
   * Each listed line gets its own compile of the same source with warning.txt pointing at that
   * line.
   */
  @Test def givesItsVerdictOrRepair(): Unit = for ((line, gives) <- row.lines) {
    // The program is run only when this line expects output.
    val got = compile(row.check, row.comment, line, row.source, gives.prints != null)
    assertEquals("verdicts on line " + line, gives.verdicts, got.verdicts)
    // A containment test, so only the expected fragment must appear somewhere in the printed tree.
    assertTrue("tree on line " + line + " holds " + gives.tree + ":\n" + got.tree, got.tree.contains(gives.tree))
    // Output is compared only when expected, since otherwise the program was not run and prints is
    // empty.
    if (gives.prints != null) assertEquals("output with line " + line, gives.prints, got.prints)
  }

  // The guard every check rests on: a line that holds nothing of the check gives no verdict but
  // those the check reports off its line, and leaves the tree as it is.
  @Test def leavesOtherLinesAlone(): Unit = {
    val source = row.source.replaceFirst("\n", "\n// nothing here\n")
    val got = compile(row.check, row.comment, 2, source, false)
    // offLine defaults to empty, so most rows must report nothing here; rows listing T may still
    // report T.
    assertTrue("verdicts " + got.verdicts, got.verdicts.subsetOf(row.offLine))
    // The baseline is the same source compiled under a check name that appears in no row, so its
    // tree counts as the untouched one.
    assertEquals(compile("no check", "", 2, source, false).tree, got.tree)
  }
}
