/*
 * Turns a raw DWARF endianity code into one of five case objects, or returns the unmatched code as
 * an error.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._

sealed trait DwarfEndianity

object DwarfEndianity {

  private val encodings = Map(
    0x00 -> DW_END_default,
    0x01 -> DW_END_big,
    0x02 -> DW_END_little,
    0x40 -> DW_END_lo_user,
    0xff -> DW_END_hi_user
  )

  case class UnknownEndianityEncoding(found: Int)

  /**
   * Lookup is exact: 0x01 yields DW_END_big, but 0x41 fails, since only the user range bounds are
   * keys.
   */
  def fromEncoding(encoding: Int): Challenge[UnknownEndianityEncoding, DwarfEndianity] =
    encodings.get(encoding) match {
      case Some(tag) => tag.asSuccess
      case None      => UnknownEndianityEncoding(encoding).asError
  }
}

case object DW_END_default extends DwarfEndianity

case object DW_END_big extends DwarfEndianity

case object DW_END_little extends DwarfEndianity

case object DW_END_lo_user extends DwarfEndianity

case object DW_END_hi_user extends DwarfEndianity
