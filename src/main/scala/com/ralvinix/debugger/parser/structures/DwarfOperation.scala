/*
 * Turns one DWARF expression opcode byte into a singleton object from a sealed family of operation
 * types. The companion object holds a private table keyed by byte, and fromEncoding looks the byte
 * up in it. It returns either the matching object or an UnknownOperationEncoding that carries the
 * byte. The table is immutable, so there is no shared mutable state and no required call order.
 * The objects carry no operand data, so any operands that follow an opcode must be read by the
 * caller.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

/**
 * Sealed, so every operation object must be declared in this source file; this lets matches over
 * DwarfOperation be checked for exhaustiveness.
 */
sealed trait DwarfOperation

/**
 * The table is built once, when the object is first used, and never changes afterward, so
 * fromEncoding needs no setup and can be called repeatedly with the same results.
 */
object DwarfOperation {
  /**
   * Keys are signed Bytes, so codes from 0x80 up wrap negative: 0x80.toByte is -128 and
   * 0xe0.toByte is -32. Lookups must use the byte as read, not an Int widened from it. Entry order
   * does not affect lookup, but a repeated key would silently keep only the last pair, so each
   * code must appear once.
   */
  private val encodings: Map[Byte, DwarfOperation] = Map(
    0x3.toByte  -> DW_OP_addr,
    0x6.toByte  -> DW_OP_deref,
    0x8.toByte  -> DW_OP_const1u,
    0x9.toByte  -> DW_OP_const1s,
    0xa.toByte  -> DW_OP_const2u,
    0xb.toByte  -> DW_OP_const2s,
    0xc.toByte  -> DW_OP_const4u,
    0xd.toByte  -> DW_OP_const4s,
    0xe.toByte  -> DW_OP_const8u,
    0xf.toByte  -> DW_OP_const8s,
    0x10.toByte -> DW_OP_constu,
    0x11.toByte -> DW_OP_consts,
    0x12.toByte -> DW_OP_dup,
    0x13.toByte -> DW_OP_drop,
    0x14.toByte -> DW_OP_over,
    0x15.toByte -> DW_OP_pick,
    0x16.toByte -> DW_OP_swap,
    0x17.toByte -> DW_OP_rot,
    0x18.toByte -> DW_OP_xderef,
    0x19.toByte -> DW_OP_abs,
    0x1a.toByte -> DW_OP_and,
    0x1b.toByte -> DW_OP_div,
    0x1c.toByte -> DW_OP_minus,
    0x1d.toByte -> DW_OP_mod,
    0x1e.toByte -> DW_OP_mul,
    0x1f.toByte -> DW_OP_neg,
    0x20.toByte -> DW_OP_not,
    0x21.toByte -> DW_OP_or,
    0x22.toByte -> DW_OP_plus,
    0x23.toByte -> DW_OP_plus_uconst,
    0x24.toByte -> DW_OP_shl,
    0x25.toByte -> DW_OP_shr,
    0x26.toByte -> DW_OP_shra,
    0x27.toByte -> DW_OP_xor,
    0x2f.toByte -> DW_OP_skip,
    0x28.toByte -> DW_OP_bra,
    0x29.toByte -> DW_OP_eq,
    0x2a.toByte -> DW_OP_ge,
    0x2b.toByte -> DW_OP_gt,
    0x2c.toByte -> DW_OP_le,
    0x2d.toByte -> DW_OP_lt,
    0x2e.toByte -> DW_OP_ne,
    0x30.toByte -> DW_OP_lit0,
    0x31.toByte -> DW_OP_lit1,
    0x32.toByte -> DW_OP_lit2,
    0x33.toByte -> DW_OP_lit3,
    0x34.toByte -> DW_OP_lit4,
    0x35.toByte -> DW_OP_lit5,
    0x36.toByte -> DW_OP_lit6,
    0x37.toByte -> DW_OP_lit7,
    0x38.toByte -> DW_OP_lit8,
    0x39.toByte -> DW_OP_lit9,
    0x3a.toByte -> DW_OP_lit10,
    0x3b.toByte -> DW_OP_lit11,
    0x3c.toByte -> DW_OP_lit12,
    0x3d.toByte -> DW_OP_lit13,
    0x3e.toByte -> DW_OP_lit14,
    0x3f.toByte -> DW_OP_lit15,
    0x40.toByte -> DW_OP_lit16,
    0x41.toByte -> DW_OP_lit17,
    0x42.toByte -> DW_OP_lit18,
    0x43.toByte -> DW_OP_lit19,
    0x44.toByte -> DW_OP_lit20,
    0x45.toByte -> DW_OP_lit21,
    0x46.toByte -> DW_OP_lit22,
    0x47.toByte -> DW_OP_lit23,
    0x48.toByte -> DW_OP_lit24,
    0x49.toByte -> DW_OP_lit25,
    0x4a.toByte -> DW_OP_lit26,
    0x4b.toByte -> DW_OP_lit27,
    0x4c.toByte -> DW_OP_lit28,
    0x4d.toByte -> DW_OP_lit29,
    0x4e.toByte -> DW_OP_lit30,
    0x4f.toByte -> DW_OP_lit31,
    0x50.toByte -> DW_OP_reg0,
    0x51.toByte -> DW_OP_reg1,
    0x52.toByte -> DW_OP_reg2,
    0x53.toByte -> DW_OP_reg3,
    0x54.toByte -> DW_OP_reg4,
    0x55.toByte -> DW_OP_reg5,
    0x56.toByte -> DW_OP_reg6,
    0x57.toByte -> DW_OP_reg7,
    0x58.toByte -> DW_OP_reg8,
    0x59.toByte -> DW_OP_reg9,
    0x5a.toByte -> DW_OP_reg10,
    0x5b.toByte -> DW_OP_reg11,
    0x5c.toByte -> DW_OP_reg12,
    0x5d.toByte -> DW_OP_reg13,
    0x5e.toByte -> DW_OP_reg14,
    0x5f.toByte -> DW_OP_reg15,
    0x60.toByte -> DW_OP_reg16,
    0x61.toByte -> DW_OP_reg17,
    0x62.toByte -> DW_OP_reg18,
    0x63.toByte -> DW_OP_reg19,
    0x64.toByte -> DW_OP_reg20,
    0x65.toByte -> DW_OP_reg21,
    0x66.toByte -> DW_OP_reg22,
    0x67.toByte -> DW_OP_reg23,
    0x68.toByte -> DW_OP_reg24,
    0x69.toByte -> DW_OP_reg25,
    0x6a.toByte -> DW_OP_reg26,
    0x6b.toByte -> DW_OP_reg27,
    0x6c.toByte -> DW_OP_reg28,
    0x6d.toByte -> DW_OP_reg29,
    0x6e.toByte -> DW_OP_reg30,
    0x6f.toByte -> DW_OP_reg31,
    0x70.toByte -> DW_OP_breg0,
    0x71.toByte -> DW_OP_breg1,
    0x72.toByte -> DW_OP_breg2,
    0x73.toByte -> DW_OP_breg3,
    0x74.toByte -> DW_OP_breg4,
    0x75.toByte -> DW_OP_breg5,
    0x76.toByte -> DW_OP_breg6,
    0x77.toByte -> DW_OP_breg7,
    0x78.toByte -> DW_OP_breg8,
    0x79.toByte -> DW_OP_breg9,
    0x7a.toByte -> DW_OP_breg10,
    0x7b.toByte -> DW_OP_breg11,
    0x7c.toByte -> DW_OP_breg12,
    0x7d.toByte -> DW_OP_breg13,
    0x7e.toByte -> DW_OP_breg14,
    0x7f.toByte -> DW_OP_breg15,
    0x80.toByte -> DW_OP_breg16,
    0x81.toByte -> DW_OP_breg17,
    0x82.toByte -> DW_OP_breg18,
    0x83.toByte -> DW_OP_breg19,
    0x84.toByte -> DW_OP_breg20,
    0x85.toByte -> DW_OP_breg21,
    0x86.toByte -> DW_OP_breg22,
    0x87.toByte -> DW_OP_breg23,
    0x88.toByte -> DW_OP_breg24,
    0x89.toByte -> DW_OP_breg25,
    0x8a.toByte -> DW_OP_breg26,
    0x8b.toByte -> DW_OP_breg27,
    0x8c.toByte -> DW_OP_breg28,
    0x8d.toByte -> DW_OP_breg29,
    0x8e.toByte -> DW_OP_breg30,
    0x8f.toByte -> DW_OP_breg31,
    0x90.toByte -> DW_OP_regx,
    0x91.toByte -> DW_OP_fbreg,
    0x92.toByte -> DW_OP_bregx,
    0x93.toByte -> DW_OP_piece,
    0x94.toByte -> DW_OP_deref_size,
    0x95.toByte -> DW_OP_xderef_size,
    0x96.toByte -> DW_OP_nop,
    0x97.toByte -> DW_OP_push_object_address,
    0x98.toByte -> DW_OP_call2,
    0x99.toByte -> DW_OP_call4,
    0x9a.toByte -> DW_OP_call_ref,
    0x9b.toByte -> DW_OP_form_tls_address,
    0x9c.toByte -> DW_OP_call_frame_cfa,
    0x9d.toByte -> DW_OP_bit_piece,
    0x9e.toByte -> DW_OP_implicit_value,
    0x9f.toByte -> DW_OP_stack_value,
    0xe0.toByte -> DW_OP_GNU_push_tls_address
  )

  /**
   * Holds the signed byte that had no entry, so 0xe1 is reported as -31.
   */
  case class UnknownOperationEncoding(found: Byte)

  /**
   * Maps only the opcode byte and reads none of the operands that follow it. Any byte without an
   * entry, such as 0x00, gives an error rather than an exception.
   */
  def fromEncoding(encoding: Byte): Challenge[UnknownOperationEncoding, DwarfOperation] =
    // This is a single map lookup with no range checks. For example, 0x70 finds DW_OP_breg0, while
    // 0x04 has no entry and falls to the None branch.
    encodings.get(encoding) match {
      // The value returned is the shared singleton itself, so callers can match on it directly.
      // For example, 0x96.toByte yields DW_OP_nop.
      case Some(tag) => tag.asSuccess
      // The unmatched byte is passed unchanged into the error, so the caller can report which
      // opcode stopped decoding. No byte is consumed or skipped here.
      case None      => UnknownOperationEncoding(encoding).asError
    }
}

/**
 * Per DWARF, each DW_OP_regN places the value in register N itself rather than at a memory
 * address.
 */
case object DW_OP_reg14 extends DwarfOperation

/**
 * DW_OP_reg15 is decoded from 0x5f. The reg series runs from 0x50 to 0x6f, so the code for
 * register N is 0x50 plus N, here 0x50 + 15.
 */
case object DW_OP_reg15 extends DwarfOperation

/**
 * Decoded from 0x60, which is 0x50 + 16.
 */
case object DW_OP_reg16 extends DwarfOperation

case object DW_OP_reg17 extends DwarfOperation

case object DW_OP_reg18 extends DwarfOperation

case object DW_OP_reg19 extends DwarfOperation

/**
 * Decoded from 0x64, which is 0x50 + 20.
 */
case object DW_OP_reg20 extends DwarfOperation

case object DW_OP_reg21 extends DwarfOperation

case object DW_OP_reg22 extends DwarfOperation

case object DW_OP_reg23 extends DwarfOperation

/**
 * Decoded from 0x68. The objects for reg25 to reg31 and reg0 to reg13 are declared further down,
 * but declaration order has no effect on decoding.
 */
case object DW_OP_reg24 extends DwarfOperation

/**
 * GNU extension opcode: turns the stack-top offset into a thread-local storage address.
 */
case object DW_OP_GNU_push_tls_address extends DwarfOperation

/**
 * Decoded from 0x9d. Per DWARF, two ULEB128 operands follow it: a size in bits and an offset.
 * fromEncoding reads neither, so the caller must.
 */
case object DW_OP_bit_piece extends DwarfOperation

/**
 * DW_OP_call2 at 0x98 takes a 2-byte offset operand, and DW_OP_call4 at 0x99 takes a 4-byte one.
 * The caller reads both.
 */
case object DW_OP_call2 extends DwarfOperation

case object DW_OP_call4 extends DwarfOperation

/**
 * Decoded from 0x9c. It takes no operand and pushes the canonical frame address.
 */
case object DW_OP_call_frame_cfa extends DwarfOperation

/**
 * Decoded from 0x9a. Its operand is an offset whose width depends on the DWARF format, which this
 * decoder does not know.
 */
case object DW_OP_call_ref extends DwarfOperation

/**
 * Decoded from 0x9b. It is the standard counterpart of the GNU opcode at 0xe0, which is stored
 * under the signed key -32.
 */
case object DW_OP_form_tls_address extends DwarfOperation

/**
 * Decoded from 0x9e. A ULEB128 length follows it, then that many bytes of the value.
 */
case object DW_OP_implicit_value extends DwarfOperation

/**
 * Decoded from 0x96. It takes no operand and has no effect when evaluated.
 */
case object DW_OP_nop extends DwarfOperation

/**
 * Decoded from 0x97. It takes no operand.
 */
case object DW_OP_push_object_address extends DwarfOperation

/**
 * DWARF marker: the expression's result is the value itself, not a memory address.
 */
case object DW_OP_stack_value extends DwarfOperation

/**
 * Decoded from 0x95. A 1-byte size operand follows it.
 */
case object DW_OP_xderef_size extends DwarfOperation

/**
 * Decoded from 0x03. It is followed by an operand the size of a target address, whose width is not
 * known at this level.
 */
case object DW_OP_addr extends DwarfOperation
case object DW_OP_deref extends DwarfOperation
/**
 * The constant opcodes from 0x08 to 0x0f alternate between unsigned and signed forms, with operand
 * widths of 1, 2, 4 and 8 bytes. This one is 0x08, with 1 unsigned byte.
 */
case object DW_OP_const1u extends DwarfOperation
case object DW_OP_const1s extends DwarfOperation
case object DW_OP_const2u extends DwarfOperation
case object DW_OP_const2s extends DwarfOperation
case object DW_OP_const4u extends DwarfOperation
case object DW_OP_const4s extends DwarfOperation
case object DW_OP_const8u extends DwarfOperation
case object DW_OP_const8s extends DwarfOperation
/**
 * DW_OP_constu at 0x10 takes a ULEB128 operand, and DW_OP_consts at 0x11 takes an SLEB128 one.
 */
case object DW_OP_constu extends DwarfOperation
case object DW_OP_consts extends DwarfOperation
case object DW_OP_dup extends DwarfOperation
case object DW_OP_drop extends DwarfOperation
case object DW_OP_over extends DwarfOperation
/**
 * Decoded from 0x15. A 1-byte stack index follows it.
 */
case object DW_OP_pick extends DwarfOperation
case object DW_OP_swap extends DwarfOperation
case object DW_OP_rot extends DwarfOperation
case object DW_OP_xderef extends DwarfOperation
case object DW_OP_abs extends DwarfOperation
case object DW_OP_and extends DwarfOperation
case object DW_OP_div extends DwarfOperation
case object DW_OP_minus extends DwarfOperation
case object DW_OP_mod extends DwarfOperation
case object DW_OP_mul extends DwarfOperation
case object DW_OP_neg extends DwarfOperation
case object DW_OP_not extends DwarfOperation
case object DW_OP_or extends DwarfOperation
case object DW_OP_plus extends DwarfOperation
/**
 * Decoded from 0x23. A ULEB128 addend follows it.
 */
case object DW_OP_plus_uconst extends DwarfOperation
case object DW_OP_shl extends DwarfOperation
case object DW_OP_shr extends DwarfOperation
case object DW_OP_shra extends DwarfOperation
case object DW_OP_xor extends DwarfOperation
/**
 * DW_OP_skip at 0x2f and DW_OP_bra at 0x28 each take a 2-byte signed branch offset.
 */
case object DW_OP_skip extends DwarfOperation
case object DW_OP_bra extends DwarfOperation
case object DW_OP_eq extends DwarfOperation
case object DW_OP_ge extends DwarfOperation
case object DW_OP_gt extends DwarfOperation
case object DW_OP_le extends DwarfOperation
case object DW_OP_lt extends DwarfOperation
case object DW_OP_ne extends DwarfOperation
/**
 * The code for literal N is 0x30 plus N, so lit0 is 0x30 and lit31 is 0x4f. No operand follows.
 */
case object DW_OP_lit0 extends DwarfOperation
case object DW_OP_lit1 extends DwarfOperation
case object DW_OP_lit2 extends DwarfOperation
case object DW_OP_lit3 extends DwarfOperation
case object DW_OP_lit4 extends DwarfOperation
case object DW_OP_lit5 extends DwarfOperation
case object DW_OP_lit6 extends DwarfOperation
case object DW_OP_lit7 extends DwarfOperation
case object DW_OP_lit8 extends DwarfOperation
case object DW_OP_lit9 extends DwarfOperation
case object DW_OP_lit10 extends DwarfOperation
case object DW_OP_lit11 extends DwarfOperation
case object DW_OP_lit12 extends DwarfOperation
case object DW_OP_lit13 extends DwarfOperation
case object DW_OP_lit14 extends DwarfOperation
case object DW_OP_lit15 extends DwarfOperation
case object DW_OP_lit16 extends DwarfOperation
case object DW_OP_lit17 extends DwarfOperation
case object DW_OP_lit18 extends DwarfOperation
case object DW_OP_lit19 extends DwarfOperation
case object DW_OP_lit20 extends DwarfOperation
case object DW_OP_lit21 extends DwarfOperation
case object DW_OP_lit22 extends DwarfOperation
case object DW_OP_lit23 extends DwarfOperation
case object DW_OP_lit24 extends DwarfOperation
case object DW_OP_lit25 extends DwarfOperation
case object DW_OP_lit26 extends DwarfOperation
case object DW_OP_lit27 extends DwarfOperation
case object DW_OP_lit28 extends DwarfOperation
case object DW_OP_lit29 extends DwarfOperation
case object DW_OP_lit30 extends DwarfOperation
case object DW_OP_lit31 extends DwarfOperation
/**
 * Decoded from 0x50, the first code of the register series.
 */
case object DW_OP_reg0 extends DwarfOperation
case object DW_OP_reg1 extends DwarfOperation
case object DW_OP_reg2 extends DwarfOperation
case object DW_OP_reg3 extends DwarfOperation
case object DW_OP_reg4 extends DwarfOperation
case object DW_OP_reg5 extends DwarfOperation
case object DW_OP_reg6 extends DwarfOperation
case object DW_OP_reg7 extends DwarfOperation
case object DW_OP_reg8 extends DwarfOperation
case object DW_OP_reg9 extends DwarfOperation
case object DW_OP_reg10 extends DwarfOperation
case object DW_OP_reg11 extends DwarfOperation
case object DW_OP_reg12 extends DwarfOperation
case object DW_OP_reg13 extends DwarfOperation
case object DW_OP_reg25 extends DwarfOperation
case object DW_OP_reg26 extends DwarfOperation
case object DW_OP_reg27 extends DwarfOperation
case object DW_OP_reg28 extends DwarfOperation
case object DW_OP_reg29 extends DwarfOperation
case object DW_OP_reg30 extends DwarfOperation
case object DW_OP_reg31 extends DwarfOperation
/**
 * The code for breg N is 0x70 plus N, followed by an SLEB128 offset. From breg16 upward the codes
 * are 0x80 or more, so the keys are negative: breg31 at 0x8f is -113.
 */
case object DW_OP_breg0 extends DwarfOperation
case object DW_OP_breg1 extends DwarfOperation
case object DW_OP_breg2 extends DwarfOperation
case object DW_OP_breg3 extends DwarfOperation
case object DW_OP_breg4 extends DwarfOperation
case object DW_OP_breg5 extends DwarfOperation
case object DW_OP_breg6 extends DwarfOperation
case object DW_OP_breg7 extends DwarfOperation
case object DW_OP_breg8 extends DwarfOperation
case object DW_OP_breg9 extends DwarfOperation
case object DW_OP_breg10 extends DwarfOperation
case object DW_OP_breg11 extends DwarfOperation
case object DW_OP_breg12 extends DwarfOperation
case object DW_OP_breg13 extends DwarfOperation
case object DW_OP_breg14 extends DwarfOperation
case object DW_OP_breg15 extends DwarfOperation
/**
 * Decoded from 0x80. It is the first breg code stored as a negative key, -128.
 */
case object DW_OP_breg16 extends DwarfOperation
case object DW_OP_breg17 extends DwarfOperation
case object DW_OP_breg18 extends DwarfOperation
case object DW_OP_breg19 extends DwarfOperation
case object DW_OP_breg20 extends DwarfOperation
case object DW_OP_breg21 extends DwarfOperation
case object DW_OP_breg22 extends DwarfOperation
case object DW_OP_breg23 extends DwarfOperation
case object DW_OP_breg24 extends DwarfOperation
case object DW_OP_breg25 extends DwarfOperation
case object DW_OP_breg26 extends DwarfOperation
case object DW_OP_breg27 extends DwarfOperation
case object DW_OP_breg28 extends DwarfOperation
case object DW_OP_breg29 extends DwarfOperation
case object DW_OP_breg30 extends DwarfOperation
case object DW_OP_breg31 extends DwarfOperation
/**
 * Decoded from 0x90. Its register number is a ULEB128 operand rather than part of the opcode.
 */
case object DW_OP_regx extends DwarfOperation
/**
 * Decoded from 0x91, or -111 as a byte. An SLEB128 offset from the frame base follows it.
 */
case object DW_OP_fbreg extends DwarfOperation
/**
 * Decoded from 0x92. A ULEB128 register number follows it, then an SLEB128 offset.
 */
case object DW_OP_bregx extends DwarfOperation
/**
 * Decoded from 0x93. A ULEB128 size in bytes follows it.
 */
case object DW_OP_piece extends DwarfOperation
/**
 * Decoded from 0x94. A 1-byte size operand follows it.
 */
case object DW_OP_deref_size extends DwarfOperation
