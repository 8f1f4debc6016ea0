package com.ralvinix.debugger.commons

import java.util.StringJoiner

/**
 * Pretty printing utilities.
 *
 * To use, `import com.ralvinix.debugger.commons.PrettyPrinter._` then use the `e` string interpolator:
 *
 * {{{
 *   // outputs:
 *   // "(
 *   //   4,
 *   //   5
 *   // )"
 *   println(e"${List(4, 5)}")
 * }}}
 *
 * Nested calls to the interpolator should work as expected.
 *
 * Only `Map[_, _]`, `List[_]`, and `Range` are inspected for now.
 * Anything else is simply formatted with `toString`.
 */
class PrettyPrinter(sc: StringContext) {
  import PrettyPrinter._

  /** Interpolate the given args in the input string context
   *
   * @param args Args to interpolate
   * @return The interpolated string, which may span over multiple lines depending on what `prettyString(args)`
   *         returns. When the last line of the associated string part of the string context holds only whitespace,
   *         every line of `prettyString(args)` is indented with that whitespace.
   */
  def e(args: Any*): String = {
    val sb = new StringBuilder()
    // zip stops at the shorter list, so the trailing part that follows the last arg is appended
    // separately below.
    for ((s, a) <- (sc.parts zip args)) {
      sb.append(s)
      val ind = getIndent(s)
      if (!ind.isEmpty)
        // Only lines after the first get the indent; the first already follows the whitespace that
        // ends s.
        sb.append(prettyString(a).replaceAll("\n", "\n" + ind))
      else
        sb.append(prettyString(a))
    }
    if (sc.parts.size > args.size)
      sb.append(sc.parts.last)
    sb.toString
  }

  /** Get the indent string, that is the text following the last newline when it holds only whitespace chars
   */
  private def getIndent(str: String): String = {
    val lastNl = str.lastIndexOf("\n")
    if (lastNl == -1)
      ""
    else {
      val ind = str.substring(lastNl + 1)
      if (ind.trim.isEmpty) ind else ""
    }
  }
}

object PrettyPrinter {
  /**
   * Implicit for common interpolator boilerplate
   */
  implicit def toPPC(sc: StringContext): PrettyPrinter = new PrettyPrinter(sc)

  /**
   * Formats the given element adding line breaks where needed.
   * It only handles Map, List, and Range, and prints anything else with {@code toString()}
   *
   * @param a element to format
   * @return possibly multi-line formatted string
   */
  private def prettyString(a: Any): String = a match {
    // Type arguments are erased, so this matches any Map.
    case m : Map[_, _] =>
      val argsStringJoiner = m.foldLeft(new StringJoiner("\n")) {
        (sb, entry) => sb.add(e"${entry._1} -> ${entry._2}")
      }
      e"""{
         |${argsStringJoiner.toString}
         |}""".stripMargin
    case l : List[_] =>
      // The ",\n" separator leaves no comma after the last element.
      val argsStringJoiner = l.foldLeft(new StringJoiner(",\n")) {
        (sb, elem) => sb.add(e"$elem")
      }
      e"""(
         |${argsStringJoiner.toString}
         |)""".stripMargin
    // An empty Range throws here because head has no element.
    case r : Range => e"[${r.head}; ${r.last}]"
    case _ => a.toString
  }
}
