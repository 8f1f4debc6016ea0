/*
 * Turns an integer code into one of two array-ordering tags, and reports any unrecognised code as
 * an UnknownOrderingEncoding error.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

sealed trait ArrayOrdering

object ArrayOrdering {
  /**
   * Code 0 maps to row-major and 1 to column-major; any other integer, such as 2 or -1, has no
   * entry.
   */
  private val encodings = Map(
    0 -> RowMajorOrdering,
    1 -> ColumnMajorOrdering
  )

  case class UnknownOrderingEncoding(found: Int)

  /**
   * For example, fromEncoding(1) succeeds with ColumnMajorOrdering, while fromEncoding(7) fails
   * with UnknownOrderingEncoding(7), which keeps the rejected code.
   */
  def fromEncoding(encoding: Int): Challenge[UnknownOrderingEncoding, ArrayOrdering] =
    encodings.get(encoding) match {
      case Some(tag) => tag.asSuccess
      case None      => UnknownOrderingEncoding(encoding).asError
    }
}

case object RowMajorOrdering extends ArrayOrdering
case object ColumnMajorOrdering extends ArrayOrdering
