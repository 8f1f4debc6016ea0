/*
 * Turns the integer form codes found in DWARF debug data into members of a sealed set of case
 * objects, one per supported form. The only entry point is fromEncoding. It looks the code up in a
 * private table and returns a Challenge holding either the matching form or an UnknownFormEncoding
 * that carries the code.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._

/** Storage format of attributes in Dwarf file
  */
sealed trait DwarfForm

object DwarfForm {

  /**
   * Codes absent from this map, such as 0x02 or 0x1a, come back as UnknownFormEncoding, so adding
   * a form needs both a case object below and an entry here.
   */
  private val encodings: Map[Int, DwarfForm] = Map(
    0x01 -> `DW_FORM_addr`,
    0x03 -> `DW_FORM_block2`,
    0x04 -> `DW_FORM_block4`,
    0x05 -> `DW_FORM_data2`,
    0x06 -> `DW_FORM_data4`,
    0x07 -> `DW_FORM_data8`,
    0x08 -> `DW_FORM_string`,
    0x09 -> `DW_FORM_block`,
    0x0a -> `DW_FORM_block1`,
    0x0b -> `DW_FORM_data1`,
    0x0c -> `DW_FORM_flag`,
    0x0d -> `DW_FORM_sdata`,
    0x0e -> `DW_FORM_strp`,
    0x0f -> `DW_FORM_udata`,
    0x10 -> `DW_FORM_ref_addr`,
    0x11 -> `DW_FORM_ref1`,
    0x12 -> `DW_FORM_ref2`,
    0x13 -> `DW_FORM_ref4`,
    0x14 -> `DW_FORM_ref8`,
    0x15 -> `DW_FORM_ref_udata`,
    0x16 -> `DW_FORM_indirect`,
    0x17 -> `DW_FORM_sec_offset`,
    0x18 -> `DW_FORM_exprloc`,
    0x19 -> `DW_FORM_flag_present`,
    0x20 -> `DW_FORM_ref_sig8`
  )

  /**
   * Error value, not an exception, keeping the rejected code for reporting.
   */
  case class UnknownFormEncoding(found: Int)

  /** Return [[DwarfForm]] corresponding to input encoding
    *
    * @param encoding encoding integer value
    * @return Success([[DwarfForm]]) or Error([[UnknownFormEncoding]])
    */
  def fromEncoding(encoding: Int): Challenge[UnknownFormEncoding, DwarfForm] =
    // The match is exact on the integer: 0x13 gives DW_FORM_ref4, while 0x21 or a negative value
    // reaches the error branch.
    encodings.get(encoding) match {
      case Some(tag) => tag.asSuccess
      case None => UnknownFormEncoding(encoding).asError
    }
}

/**
 * Each form is a singleton, so values compare with == and, since the trait is sealed, matches over
 * DwarfForm get exhaustiveness checks.
 */
case object DW_FORM_addr extends DwarfForm

case object DW_FORM_block2 extends DwarfForm

case object DW_FORM_block4 extends DwarfForm

case object DW_FORM_data2 extends DwarfForm

case object DW_FORM_data4 extends DwarfForm

case object DW_FORM_data8 extends DwarfForm

case object DW_FORM_string extends DwarfForm

case object DW_FORM_block extends DwarfForm

case object DW_FORM_block1 extends DwarfForm

case object DW_FORM_data1 extends DwarfForm

case object DW_FORM_flag extends DwarfForm

case object DW_FORM_sdata extends DwarfForm

case object DW_FORM_strp extends DwarfForm

case object DW_FORM_udata extends DwarfForm

case object DW_FORM_ref_addr extends DwarfForm

case object DW_FORM_ref1 extends DwarfForm

case object DW_FORM_ref2 extends DwarfForm

case object DW_FORM_ref4 extends DwarfForm

case object DW_FORM_ref8 extends DwarfForm

case object DW_FORM_ref_udata extends DwarfForm

case object DW_FORM_indirect extends DwarfForm

case object DW_FORM_sec_offset extends DwarfForm

case object DW_FORM_exprloc extends DwarfForm

case object DW_FORM_flag_present extends DwarfForm

/**
 * Mapped from 0x20, the highest code in the table.
 */
case object DW_FORM_ref_sig8 extends DwarfForm
