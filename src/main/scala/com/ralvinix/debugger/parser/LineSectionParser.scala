/*
 * Decodes DWARF 4 line-number programs from a section's raw bytes and appends one LineSectionInfo
 * per unit to the Dwarf value. Starting at offset 0, each unit's header is read, then its opcodes
 * are decoded up to the end given by the unit length, and the next unit starts there. Every reader
 * passes a (value, nextOffset) pair through Challenge, a scalaz disjunction, so the first read
 * error stops the whole parse and is returned unchanged. Operations are only decoded, never
 * executed, so no line-table rows or addresses are computed here.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities._
import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.idioms.Challenges
import com.ralvinix.idioms.Challenges.challenge._
import enumeratum.values.{ByteEnum, ByteEnumEntry}

import scala.annotation.tailrec
import scala.collection.immutable
import scalaz.{-\/, \/-}

object LineSectionParser extends SectionParser {

  /**
   * offset is the byte position in content where this unit's unit-length field begins, not where
   * its opcodes begin.
   */
  case class LineSectionInfo(header: Header, operations: Seq[Operation], offset: Int)

  /**
   * Fields appear in the order parseHeader reads them. unitLength counts the bytes after its own
   * 4-byte field, which is why the unit end is offset + unitLength + 4. standardOpcodeLengths has
   * opcodeBase - 1 entries, one per opcode from 1 upward; for example, an opcodeBase of 13 gives
   * 12 lengths. Opcodes are decoded from the end of the file-name table, and headerLength is only
   * stored.
   */
  case class Header(unitLength: Int,
                    version: Short,
                    headerLength: Int,
                    minimumInstructionLength: Byte,
                    maximumOperationsPerInstruction: Byte,
                    defaultIsStmt: Byte,
                    lineBase: Byte,
                    lineRange: Byte,
                    opcodeBase: Byte,
                    standardOpcodeLengths: Vector[Byte],
                    includeDirectories: Seq[String],
                    fileNames: Seq[FileEntry]) {

  }

  /**
   * Used both for header file-name entries and for DefineFile operands. The name is followed by
   * three unsigned LEB128 values, read in the order of the fields.
   */
  case class FileEntry(name: String, directoryIndex: Int, lastModification: Int, lengthInBytes: Int)

  /**
   * Each Operation holds one decoded instruction with its operand. SpecialOperation covers every
   * opcode byte at or above opcodeBase.
   */
  sealed trait Operation

  /**
    * Opcode according to DWARF 4 Specification.
    *
    */
  sealed trait Opcode

  object Opcode {
    /**
     * Values are the DWARF 4 standard opcode numbers. withValue maps a raw byte back to its case
     * object and throws for a byte with no entry, such as 0x0d when a header sets opcodeBase above
     * 13.
     */
    sealed abstract class StandardOpcode(val value: Byte) extends ByteEnumEntry with Opcode
    object StandardOpcode extends ByteEnum[StandardOpcode] {
      override def values: immutable.IndexedSeq[StandardOpcode] = immutable.IndexedSeq(Extended, Copy, AdvancePc, AdvanceLine, SetFile, SetColumn, NegateStmt,
        SetBasicBlock, ConstAddPc, FixedAdvancePc, SetPrologueEnd, SetEpilogueBegin, SetIsa)

      /**
       * Opcode 0 is an escape: a LEB128 length and an ExtendedOpcode byte follow it.
       */
      case object Extended extends StandardOpcode(0x0)
      case object Copy extends StandardOpcode(0x1)
      case object AdvancePc extends StandardOpcode(0x2)
      case object AdvanceLine extends StandardOpcode(0x3)
      case object SetFile extends StandardOpcode(0x4)
      case object SetColumn extends StandardOpcode(0x5)
      case object NegateStmt extends StandardOpcode(0x6)
      case object SetBasicBlock extends StandardOpcode(0x7)
      case object ConstAddPc extends StandardOpcode(0x8)
      case object FixedAdvancePc extends StandardOpcode(0x9)
      case object SetPrologueEnd extends StandardOpcode(0xa)
      case object SetEpilogueBegin extends StandardOpcode(0xb)
      case object SetIsa extends StandardOpcode(0xc)
    }

    /**
     * Extended opcodes are numbered from 1 and are read after the length that follows opcode 0.
     */
    sealed abstract class ExtendedOpcode(val value: Byte) extends ByteEnumEntry with Opcode
    object ExtendedOpcode extends ByteEnum[ExtendedOpcode] {
      override def values: immutable.IndexedSeq[ExtendedOpcode] = immutable.IndexedSeq(EndSequence, SetAddress, DefineFile, SetDiscriminator)

      case object EndSequence extends ExtendedOpcode(0x1)
      case object SetAddress extends ExtendedOpcode(0x2)
      case object DefineFile extends ExtendedOpcode(0x3)
      case object SetDiscriminator extends ExtendedOpcode(0x4)
    }

    case class SpecialOpcode(value: Byte) extends Opcode
  }

  object Operation {
    /**
     * Holds the raw opcode byte. The line and address advance it encodes depend on lineBase,
     * lineRange and opcodeBase from the Header, and nothing here applies it.
     */
    case class SpecialOperation(value: Byte) extends Operation

    case class Copy() extends Operation

    case class AdvancePc(operand: Int) extends Operation

    case class AdvanceLine(operand: Int) extends Operation

    case class SetFile(operand: Int) extends Operation

    case class SetColumn(operand: Int) extends Operation

    case class NegateStmt() extends Operation

    case class SetBasicBlock() extends Operation

    case class ConstAddPc() extends Operation

    /**
     * The operand is a fixed 2-byte value rather than LEB128, which is why parseOpcode reads it
     * with readShort.
     */
    case class FixedAdvancePc(operand: Short) extends Operation

    case class SetPrologueEnd() extends Operation

    case class SetEpilogueBegin() extends Operation

    case class SetIsa(operand: Int) extends Operation

    case class EndSequence() extends Operation

    /**
     * Holds only the 4 bytes that parseOpcode reads from the address operand.
     */
    case class SetAddress(operand: Int) extends Operation

    case class DefineFile(operand: FileEntry) extends Operation

    case class SetDiscriminator(operand: Int) extends Operation
  }

  /**
   * Units are read from the start of the section content.
   */
  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenges.Challenge[ParsingError, Dwarf] =
    parseLineNumberProgram(dwarf, content, 0)

  /**
   * Parses one unit at offset, then recurses at the offset that parseOpcodes returns. The
   * for-comprehension stops at the first failed read. Success comes only when offset lands exactly
   * on content.length. For example, a unit at 0 with unitLength 0x40 ends at 0x44, and the next
   * unit is read from there.
   */
  @tailrec
  private def parseLineNumberProgram(dwarf: Dwarf, content: Vector[Byte], offset: Int): Challenges.Challenge[ParsingError, Dwarf] =
    if (content.length == offset)
      Challenges.Ok(dwarf)
    else
      (for {
        headerAndOffset <- parseHeader(content, offset)
        // The & 0xff turns the signed Byte opcodeBase into 0..255, so bases above 127 compare
        // correctly in parseOpcode.
        operationsAndOffset <- parseOpcodes(content, headerAndOffset._2, offset + headerAndOffset._1.unitLength + 4, headerAndOffset._1.opcodeBase & 0xff)
      } yield (headerAndOffset._1, operationsAndOffset._1, operationsAndOffset._2)) match {
        case -\/(error) => -\/(error)
        case \/-(headerAndOperationsAndOffset) =>
          parseLineNumberProgram(dwarf.copy(lineSections = dwarf.lineSections :+ LineSectionInfo(headerAndOperationsAndOffset._1, headerAndOperationsAndOffset._2, offset)), content, headerAndOperationsAndOffset._3)
      }

  /**
   * Each field is read at the offset returned by the previous read, in the fixed header order. The
   * returned offset lies just past the file-name table, which is where opcode decoding starts.
   * unitLength and headerLength are read as 4-byte values.
   */
  private def parseHeader(content: Vector[Byte], offset: Int): Challenges.Challenge[ParsingError, (Header, Int)] =
    for {
      unitLengthAndOffset <- readInt(content, offset)
      versionAndOffset <- readShort(content, unitLengthAndOffset._2)
      headerLengthAndOffset <- readInt(content, versionAndOffset._2)
      minimumInstructionLengthAndOffset <- readByte(content, headerLengthAndOffset._2)
      maximumOperationsPerInstructionAndOffset <- readByte(content, minimumInstructionLengthAndOffset._2)
      defaultIsStmtAndOffset <- readByte(content, maximumOperationsPerInstructionAndOffset._2)
      lineBaseAndOffset <- readByte(content, defaultIsStmtAndOffset._2)
      lineRangeAndOffset <- readByte(content, lineBaseAndOffset._2)
      opcodeBaseAndOffset <- readByte(content, lineRangeAndOffset._2)
      // Reads one length byte for each opcode from 1 to opcodeBase - 1.
      standardOpcodeLengthsAndOffset <- readBytes(content, opcodeBaseAndOffset._2, opcodeBaseAndOffset._1 - 1)
      includeDirectoriesAndOffset <- parseIncludeDirectories(content, standardOpcodeLengthsAndOffset._2)
      fileNamesAndOffset <- parseFileNames(content, includeDirectoriesAndOffset._2)
    } yield (Header(
      unitLength = unitLengthAndOffset._1,
      version = versionAndOffset._1.asInstanceOf[Short],
      headerLength = headerLengthAndOffset._1,
      minimumInstructionLength = minimumInstructionLengthAndOffset._1.asInstanceOf[Byte],
      maximumOperationsPerInstruction = maximumOperationsPerInstructionAndOffset._1.asInstanceOf[Byte],
      defaultIsStmt = defaultIsStmtAndOffset._1.asInstanceOf[Byte],
      lineBase = lineBaseAndOffset._1.asInstanceOf[Byte],
      lineRange = lineRangeAndOffset._1.asInstanceOf[Byte],
      opcodeBase = opcodeBaseAndOffset._1.asInstanceOf[Byte],
      standardOpcodeLengths = standardOpcodeLengthsAndOffset._1,
      includeDirectories = includeDirectoriesAndOffset._1,
      fileNames = fileNamesAndOffset._1
    ), fileNamesAndOffset._2)

  /**
   * Decodes opcodes one by one until the running offset equals exclusiveEndOffset, returning the
   * operations in stream order together with that end offset.
   */
  private def parseOpcodes(content: Vector[Byte], offset: Int, exclusiveEndOffset: Int, opcodeBase: Int): Challenges.Challenge[ParsingError, (Seq[Operation], Int)] = {
    def parseOpcodes(result: Seq[Operation], offset: Int): Challenges.Challenge[ParsingError, (Seq[Operation], Int)] =
      if (offset == exclusiveEndOffset)
        (result, offset).asSuccess
      else
        parseOpcode(content, offset, opcodeBase) match {
          case -\/(error) => -\/(error)
          case \/-(operationAndOffset) => parseOpcodes(result :+ operationAndOffset._1, operationAndOffset._2)
        }

    parseOpcodes(Seq.empty, offset)
  }

  /**
   * A byte below opcodeBase is a standard opcode with operands; any other byte is a special opcode
   * with none. With opcodeBase 13, byte 0x05 becomes SetColumn with an unsigned LEB128 operand,
   * and byte 0x20 becomes SpecialOperation(0x20) using one byte.
   */
  private def parseOpcode(content: Vector[Byte], offset: Int, opcodeBase: Int): Challenges.Challenge[ParsingError, (Operation, Int)] =
    readByte(content, offset) match {

      case -\/(error) => -\/(error)
      case \/-(opcodeByteAndOffset) =>
        if (opcodeByteAndOffset._1 < opcodeBase) {
          Opcode.StandardOpcode.withValue(opcodeByteAndOffset._1.asInstanceOf[Byte]) match {

            case Opcode.StandardOpcode.Extended =>
              for {
                // The extended length counts the extended opcode byte plus its operand bytes, not
                // the length field itself.
                extendedOpcodeLengthAndOffset <- readUnsignedLEB128(content, opcodeByteAndOffset._2)
                extendedOpcodeByteAndOffset <- readByte(content, extendedOpcodeLengthAndOffset._2)
                // withValue throws here for any extended opcode other than the four listed.
                operation <- Opcode.ExtendedOpcode.withValue(extendedOpcodeByteAndOffset._1.asInstanceOf[Byte]) match {

                  // EndSequence has no operand, so decoding resumes right after its opcode byte.
                  case Opcode.ExtendedOpcode.EndSequence => Challenges.Ok((Operation.EndSequence(), extendedOpcodeByteAndOffset._2))

                  // The next offset is derived from the declared length, not from the 4 bytes
                  // read. With the opcode byte at p and a length of 9, decoding resumes at p + 1 +
                  // 9 - 1 = p + 9.
                  case Opcode.ExtendedOpcode.SetAddress =>
                    // The address fills the rest of the opcode, 4 or 8 bytes; its low 4 bytes are read.
                    readInt(content, extendedOpcodeByteAndOffset._2)
                      .map(operandAndOffset => (Operation.SetAddress(operandAndOffset._1), extendedOpcodeByteAndOffset._2 + extendedOpcodeLengthAndOffset._1 - 1))

                  // Here the next offset comes from the parsed file entry, not from the declared
                  // length.
                  case Opcode.ExtendedOpcode.DefineFile =>
                    parseFileName(content, extendedOpcodeByteAndOffset._2)
                      .map(fileEntryAndOffset => (Operation.DefineFile(fileEntryAndOffset._1), fileEntryAndOffset._2))

                  case Opcode.ExtendedOpcode.SetDiscriminator =>
                    readUnsignedLEB128(content, extendedOpcodeByteAndOffset._2)
                      .map(discriminatorAndOffset => (Operation.SetDiscriminator(discriminatorAndOffset._1), discriminatorAndOffset._2))
                }
              } yield operation

            // standard opcodes
            case Opcode.StandardOpcode.Copy => Challenges.Ok((Operation.Copy(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.AdvancePc =>
              readUnsignedLEB128(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.AdvancePc(operandAndOffset._1), operandAndOffset._2))

            // The line delta uses signed LEB128 so that it can be negative, unlike the unsigned
            // operands of AdvancePc, SetFile, SetColumn and SetIsa.
            case Opcode.StandardOpcode.AdvanceLine =>
              readSignedLEB128(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.AdvanceLine(operandAndOffset._1), operandAndOffset._2))

            case Opcode.StandardOpcode.SetFile =>
              readUnsignedLEB128(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.SetFile(operandAndOffset._1), operandAndOffset._2))

            case Opcode.StandardOpcode.SetColumn =>
              readUnsignedLEB128(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.SetColumn(operandAndOffset._1), operandAndOffset._2))

            case Opcode.StandardOpcode.NegateStmt => Challenges.Ok((Operation.NegateStmt(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.SetBasicBlock => Challenges.Ok((Operation.SetBasicBlock(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.ConstAddPc => Challenges.Ok((Operation.ConstAddPc(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.FixedAdvancePc =>
              readShort(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.FixedAdvancePc(operandAndOffset._1.asInstanceOf[Short]), operandAndOffset._2))

            case Opcode.StandardOpcode.SetPrologueEnd => Challenges.Ok((Operation.SetPrologueEnd(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.SetEpilogueBegin => Challenges.Ok((Operation.SetEpilogueBegin(), opcodeByteAndOffset._2))

            case Opcode.StandardOpcode.SetIsa =>
              readUnsignedLEB128(content, opcodeByteAndOffset._2)
                .map(operandAndOffset => (Operation.SetIsa(operandAndOffset._1), operandAndOffset._2))
          }
        } else {
          // Special opcodes are one byte long, so the offset advances by that byte only.
          Challenges.Ok((Operation.SpecialOperation(opcodeByteAndOffset._1.asInstanceOf[Byte]), opcodeByteAndOffset._2))
        }
    }

  /**
   * Reads null-terminated strings until it reads an empty one, which marks the end of the list.
   * For example, the bytes "a\0\0" give Seq("a") and an offset 3 past the start, just after the
   * terminating null byte.
   */
  private def parseIncludeDirectories(content: Vector[Byte], offset: Int): Challenges.Challenge[ParsingError, (Seq[String], Int)] = {
    def rec(result: Seq[String], offset: Int): Challenges.Challenge[ParsingError, (Seq[String], Int)] =
      readNullTerminatedString(content, offset) match {
        case -\/(error) => -\/(error)
        case \/-(stringAndOffset) =>
          if (stringAndOffset._1.isEmpty)
            (result, stringAndOffset._2).asSuccess
          else
            rec(result :+ stringAndOffset._1, stringAndOffset._2)
      }

    rec(Seq.empty, offset)
  }

  /**
   * Checks the raw byte before each entry. A zero byte ends the table and is skipped. Reaching the
   * end of content also ends it, without consuming anything. Any other byte starts a new
   * FileEntry.
   */
  private def parseFileNames(content: Vector[Byte], offset: Int): Challenges.Challenge[ParsingError, (Seq[FileEntry], Int)] = {
    def rec(result: Seq[FileEntry], offset: Int): Challenges.Challenge[ParsingError, (Seq[FileEntry], Int)] =
      if (content.length == offset)
        (result, offset).asSuccess
      else if (content(offset) == 0)
        (result, offset + 1).asSuccess
      else
        parseFileName(content, offset) match {
          case -\/(error) => -\/(error)
          case \/-(fileEntryAndOffset) => rec(result :+ fileEntryAndOffset._1, fileEntryAndOffset._2)
        }

    rec(Seq.empty, offset)
  }

  /**
   * Reads the null-terminated name, then the directory index, modification value and length as
   * unsigned LEB128 values in that order. The returned offset follows the last of them.
   */
  private def parseFileName(content: Vector[Byte], offset: Int): Challenges.Challenge[ParsingError, (FileEntry, Int)] =
    for {
      nameAndOffset <- readNullTerminatedString(content, offset)
      directoryIndexAndOffset <- readUnsignedLEB128(content, nameAndOffset._2)
      lastModificationAndOffset <- readUnsignedLEB128(content, directoryIndexAndOffset._2)
      lengthInBytesAndOffset <- readUnsignedLEB128(content, lastModificationAndOffset._2)
    } yield (FileEntry(name = nameAndOffset._1, directoryIndex = directoryIndexAndOffset._1, lastModification = lastModificationAndOffset._1, lengthInBytes = lengthInBytesAndOffset._1), lengthInBytesAndOffset._2)
}
