/**
 * Prints the result of comparing the Char 'a' with the Int 97.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val c: Char = 'a'
    println(c == 97)
  }
}
