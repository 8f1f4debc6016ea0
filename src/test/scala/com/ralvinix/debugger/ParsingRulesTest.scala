package com.ralvinix.debugger

import com.ralvinix.debugger.api.{BreakpointAPI, DebugInfoAPI, ScopeAPI}
import com.ralvinix.debugger.parser.{FixupIramAddress, InvalidData, InvalidLEB128EncodingError}
import com.ralvinix.debugger.parser.ParserUtilities.{readSignedLEB128, readUnsignedLEB128}
import com.ralvinix.debugger.parser.structures.{DW_OP_breg5, DW_OP_fbreg, DW_OP_lit3, DW_OP_stack_value}
import com.ralvinix.debugger.process.{MissingArgumentError, UnknownOperationError}
import com.ralvinix.debugger.process.structures.{LocationInProgess, SimpleLocationInProgess}
import com.ralvinix.dpuservice.commons.entity.debugger.{BasicType, InstructionAddress, InstructionRange}
import org.junit.Assert._
import org.junit.Test
import scalaz.{-\/, \/-}

class ParsingRulesTest {
  private def bytes(values: Int*) = values.map(_.toByte).toVector

  @Test def leb128Decoding(): Unit = {
    assertEquals(\/-((624485, 4)), readUnsignedLEB128(bytes(0, 0xe5, 0x8e, 0x26), 1))
    assertEquals(\/-((127, 1)), readUnsignedLEB128(bytes(0x7f), 0))
    assertEquals(\/-((-1, 1)), readSignedLEB128(bytes(0x7f), 0))
    assertEquals(\/-((63, 1)), readSignedLEB128(bytes(0x3f), 0))
    assertEquals(\/-((-123456, 3)), readSignedLEB128(bytes(0xc0, 0xbb, 0x78), 0))
    assertEquals(-\/(InvalidLEB128EncodingError(bytes(0x80, 0x80))), readUnsignedLEB128(bytes(0x80, 0x80), 0))
  }

  @Test def locationExpressionDecoding(): Unit = {
    assertEquals(\/-(SimpleLocationInProgess(Seq((DW_OP_fbreg, Seq(-4L))))), LocationInProgess.fromEncoding(bytes(0x91, 0x7c)))
    assertEquals(\/-(SimpleLocationInProgess(Seq((DW_OP_breg5, Seq(-32L)), (DW_OP_lit3, Seq()), (DW_OP_stack_value, Seq())))),
      LocationInProgess.fromEncoding(bytes(0x75, 0x60, 0x33, 0x9f)))
    assertEquals(-\/(UnknownOperationError(0)), LocationInProgess.fromEncoding(bytes(0x91, 0x7c, 0x00)))
    assertEquals(-\/(MissingArgumentError(DW_OP_fbreg)), LocationInProgess.fromEncoding(bytes(0x91)))
  }

  @Test def stringOffsetInsideAString(): Unit = {
    // A base type named by an offset into "unsigned char", where a linker stores "char".
    val abbrev = bytes(1, 0x11, 1, 0, 0, 2, 0x24, 0, 0x03, 0x0e, 0x0b, 0x0b, 0x3e, 0x0b, 0, 0, 0)
    def info(nameOffset: Int) = bytes(16, 0, 0, 0, 4, 0, 0, 0, 0, 0, 4, 1, 2, nameOffset, 0, 0, 0, 1, 8, 0)
    def load(nameOffset: Int) = DebugInfoAPI.getFrom(List(".debug_abbrev" -> abbrev, ".debug_info" -> info(nameOffset),
      ".debug_str" -> "unsigned char\u0000".getBytes.toVector))
    assertEquals(\/-(Seq("char")), load(9).map(_.types.values.collect { case t: BasicType => t.name }.toSeq))
    assertEquals(-\/(InvalidData("no string starts at offset 20")), load(20))
  }

  @Test def unitsWithAnEmptyChildrenListOrEightByteAddresses(): Unit = {
    // A block with an empty children list, then "char"; then a unit with 8-byte addresses where
    // "int" follows a 4-byte DW_FORM_ref_addr sibling reference.
    val abbrev = bytes(1, 0x11, 1, 0, 0, 2, 0x24, 0, 0x03, 0x08, 0x0b, 0x0b, 0x3e, 0x0b, 0, 0, 3, 0x0b, 1, 0, 0,
      4, 0x24, 0, 0x01, 0x10, 0x03, 0x08, 0x0b, 0x0b, 0x3e, 0x0b, 0, 0, 0)
    val info = bytes(19, 0, 0, 0, 4, 0, 0, 0, 0, 0, 4, 1, 3, 0, 2, 'c', 'h', 'a', 'r', 0, 1, 8, 0,
      20, 0, 0, 0, 4, 0, 0, 0, 0, 0, 8, 1, 4, 44, 0, 0, 0, 'i', 'n', 't', 0, 4, 5, 0)
    val loaded = DebugInfoAPI.getFrom(List(".debug_abbrev" -> abbrev, ".debug_info" -> info))
    assertEquals(\/-(Set("char", "int")), loaded.map(_.types.values.collect { case t: BasicType => t.name }.toSet))
  }

  @Test def eightByteSetAddressInALineProgram(): Unit = {
    val line = bytes(50, 0, 0, 0, 4, 0, 27, 0, 0, 0, 1, 1, 1, 0xfb, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1,
      0, 'a', '.', 'c', 0, 0, 0, 0, 0, 0, 9, 2, 0, 1, 0, 0x80, 0, 0, 0, 0, 1, 2, 8, 0, 1, 1)
    val loaded = DebugInfoAPI.getFrom(List(".debug_line" -> line))
    assertEquals(\/-(Some(1)), loaded.map(BreakpointAPI.findSourceLocationForPc(_, InstructionAddress(0x20)).map(_.lineNumber)))
  }

  @Test def blockRangesAfterAnEmptyListAreRelativeToTheUnit(): Unit = {
    // A unit at 0x80000100 holding a function and a block whose range list, (0x40, 0x50) past the
    // unit's low PC, follows an empty list.
    val abbrev = bytes(1, 0x11, 1, 0x11, 0x01, 0x12, 0x06, 0, 0, 2, 0x2e, 1, 0x11, 0x01, 0x12, 0x06, 0, 0,
      3, 0x0b, 0, 0x55, 0x17, 0, 0, 0)
    val info = bytes(32, 0, 0, 0, 4, 0, 0, 0, 0, 0, 4, 1, 0, 1, 0, 0x80, 0, 1, 0, 0,
      2, 0, 1, 0, 0x80, 0x80, 0, 0, 0, 3, 8, 0, 0, 0, 0, 0)
    val ranges = bytes(0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0, 0x50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    val loaded = DebugInfoAPI.getFrom(List(".debug_abbrev" -> abbrev, ".debug_info" -> info, ".debug_ranges" -> ranges))
    assertEquals(\/-(InstructionRange(0x28, 0x29)), loaded.flatMap(ScopeAPI.fetchScopeContaining(_, InstructionAddress(0x28))))
  }

  @Test def iramAddressFixup(): Unit = {
    assertEquals(0x28, FixupIramAddress.at(0x80000140).get)
    assertEquals(0x28, FixupIramAddress.at(0x80000147).get)
    assertEquals(0x1234, FixupIramAddress.at(0x1234).get)
  }
}
