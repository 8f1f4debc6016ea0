/*
 * Turns the integer encoding codes of DWARF base-type entries into a closed set of case objects.
 * `fromEncoding` looks the raw code up in a private table. It returns a success of the
 * `Challenges` type holding the matching object, or an `UnknownEncodingEncoding` error that
 * carries the code.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges
import com.ralvinix.idioms.Challenges.challenge._

/**
 * Sealed, so matches over encodings are checked for exhaustiveness.
 */
sealed trait DwarfEncoding {}

object DwarfEncoding {
  /**
   * Each new case object must also be added here, or its code is rejected. The user range is
   * matched only at exactly 0x80 and 0xff, so 0x81 fails.
   */
  private val encodings =
    Map(
      1 -> DW_ATE_address,
      2 -> DW_ATE_boolean,
      3 -> DW_ATE_complex_float,
      4 -> DW_ATE_float,
      5 -> DW_ATE_signed,
      6 -> DW_ATE_signed_char,
      7 -> DW_ATE_unsigned,
      8 -> DW_ATE_unsigned_char,
      9 -> DW_ATE_imaginary_float,
      10 -> DW_ATE_packed_decimal,
      11 -> DW_ATE_numeric_string,
      12 -> DW_ATE_edited,
      13 -> DW_ATE_signed_fixed,
      14 -> DW_ATE_unsigned_fixed,
      15 -> DW_ATE_decimal_float,
      16 -> DW_ATE_UTF,
      0x80 -> DW_ATE_lo_user,
      0xff -> DW_ATE_hi_user
    )

  /**
   * Holds the rejected raw code for reporting.
   */
  case class UnknownEncodingEncoding(found: Int)

  /**
   * For example, 5 gives success `DW_ATE_signed`, while 0 is not a key and gives
   * `UnknownEncodingEncoding(0)`.
   */
  def fromEncoding(encoding: Int): Challenges.Challenge[UnknownEncodingEncoding, DwarfEncoding] = {
    encodings.get(encoding) match {
      case Some(tag) => tag.asSuccess[UnknownEncodingEncoding]
      case None      => UnknownEncodingEncoding(encoding).asError[DwarfEncoding]
    }
  }
}

case object DW_ATE_address extends DwarfEncoding
case object DW_ATE_boolean extends DwarfEncoding
case object DW_ATE_complex_float extends DwarfEncoding
case object DW_ATE_float extends DwarfEncoding
case object DW_ATE_signed extends DwarfEncoding
case object DW_ATE_signed_char extends DwarfEncoding
case object DW_ATE_unsigned extends DwarfEncoding
case object DW_ATE_unsigned_char extends DwarfEncoding
case object DW_ATE_imaginary_float extends DwarfEncoding
case object DW_ATE_packed_decimal extends DwarfEncoding
case object DW_ATE_numeric_string extends DwarfEncoding
case object DW_ATE_edited extends DwarfEncoding
case object DW_ATE_signed_fixed extends DwarfEncoding
case object DW_ATE_unsigned_fixed extends DwarfEncoding
case object DW_ATE_decimal_float extends DwarfEncoding
case object DW_ATE_UTF extends DwarfEncoding
case object DW_ATE_lo_user extends DwarfEncoding
case object DW_ATE_hi_user extends DwarfEncoding
