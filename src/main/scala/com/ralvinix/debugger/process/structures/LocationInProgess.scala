/*
 * Turns encoded location expressions into lists of operations paired with their decoded operands,
 * either as one stack or as a map from instruction ranges to stacks. fromLocationList walks the
 * list entries in turn and hands each one's bytes to fromEncoding. fromEncoding runs
 * parseOperation, which decodes one opcode byte and then calls fetchArguments to read that
 * opcode's operands and learn where the next opcode starts. The first error met anywhere stops the
 * parse and is returned unchanged.
 */
package com.ralvinix.debugger.process.structures

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.debugger.parser.ParserUtilities
import com.ralvinix.debugger.parser.structures.LocationListInProgress
import com.ralvinix.debugger.process._
import com.ralvinix.dpuservice.commons.entity.debugger.InstructionRange
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec
import scalaz.{-\/, \/-}

sealed trait LocationInProgess

/**
 * Operations are kept in encoding order, each paired with its operands widened to Long.
 */
case class SimpleLocationInProgess(stack: Seq[(DwarfOperation, Seq[Long])]) extends LocationInProgess

/**
 * Keys are the adjusted ranges, so they already include any base offset.
 */
case class ListLocationInProgess(ranges: Map[InstructionRange, SimpleLocationInProgess]) extends LocationInProgess

object LocationInProgess {

  /**
   * An empty byte vector succeeds with an empty stack, because parseOperation is at the end from
   * the start.
   */
  private[debugger] def fromEncoding(bytes: Vector[Byte]): Challenge[LocationParsingError, SimpleLocationInProgess] =
    parseOperation(bytes, 0, Seq()).map(SimpleLocationInProgess)

  private[debugger] def fromLocationList(listLocation: LocationListInProgress): Challenge[LocationParsingError, LocationInProgess] = {
    @tailrec
    def rec(remaining: List[(InstructionRange, Vector[Byte])],
            result: List[(InstructionRange, SimpleLocationInProgess)],
            offset: Int): Challenge[LocationParsingError, ListLocationInProgess] = remaining match {
      // On duplicate ranges, toMap keeps the later entry.
      case Nil => ListLocationInProgess(result.toMap).asSuccess
      case (range, bytes) :: tail =>
        // A range starting at -1 sets the base offset for the following ranges
        if (range.first == -1) {
          // The new base is the entry's last value. For example, with a base of 0x100, a later
          // range of 0x10 to 0x20 becomes 0x110 to 0x120.
          rec(tail, result, range.last)
        } else {
          fromEncoding(bytes) match {
            // The first entry that fails to decode ends the whole list with its error, and earlier
            // results are dropped.
            case error @ -\/(_) => error
            case \/-(location) =>
              val realRange = new InstructionRange(range.first + offset, range.last + offset)
              rec(tail, result :+ (realRange -> location), offset)
          }
        }
    }

    // Entries whose first value is greater than their last are dropped before the walk, and the
    // offset starts at 0.
    rec(listLocation.ranges.filterKeys(range => range.first <= range.last).toList, List.empty, 0)
  }

  @tailrec
  private def parseOperation(content: Vector[Byte],
                             offset: Int,
                             currentOperations: Seq[(DwarfOperation, Seq[Long])]): Challenge[LocationParsingError, Seq[(DwarfOperation, Seq[Long])]] = {
    // Parsing ends only when the offset lands exactly on the length, after the last operand has
    // been read.
    if (offset == content.length) {
      currentOperations.asSuccess
    } else {
      DwarfOperation.fromEncoding(content(offset)) match {
        // Only the unrecognised byte from the decoder's error is kept in the result.
        case -\/(error) => UnknownOperationError(error.found).asError
        case \/-(operation) =>
          fetchArguments(operation, content, offset + 1) match {
            case error @ -\/(_) => error
            // fetchArguments gives back the offset just past the operands, and that offset is
            // where the next opcode is read.
            case \/-((args, newOffset)) => parseOperation(content, newOffset, currentOperations :+ ((operation, args)))
          }
      }
    }
  }

  /**
   * Returns the operands and the offset after them. A read that fails, such as one that runs past
   * the end of the content, is turned into MissingArgumentError for this operation.
   */
  private def fetchArguments(operation: DwarfOperation, content: Vector[Byte], offset: Int): Challenge[LocationParsingError, (Seq[Long], Int)] = {
    import ParserUtilities.{readByte, readShort, readInt, readLong, readUnsignedLEB128, readSignedLEB128}

    operation match {
      case DW_OP_bregx | DW_OP_bit_piece | DW_OP_implicit_value => ???
      // Each fixed-width group reads one value of its width and widens it to Long, so every one of
      // these operations carries a single operand.
      case DW_OP_const1u | DW_OP_const1s | DW_OP_pick | DW_OP_deref_size | DW_OP_xderef_size =>
        for {
          byteWithOffset <- readByte(content, offset).leftMap(_ => MissingArgumentError(operation))
          (i, newOffset) = byteWithOffset
        } yield (Seq(i.toLong), newOffset)
      case DW_OP_const2u | DW_OP_const2s | DW_OP_skip | DW_OP_bra | DW_OP_call2 =>
        for {
          shortWithOffset <- readShort(content, offset).leftMap(_ => MissingArgumentError(operation))
          (i, newOffset) = shortWithOffset
        } yield (Seq(i.toLong), newOffset)
      case DW_OP_const4u | DW_OP_const4s | DW_OP_addr | DW_OP_call4 | DW_OP_call_ref =>
        for {
          intWithOffset <- readInt(content, offset).leftMap(_ => MissingArgumentError(operation))
          (i, newOffset) = intWithOffset
        } yield (Seq(i.toLong), newOffset)
      case DW_OP_const8u | DW_OP_const8s =>
        for {
          longWithOffset <- readLong(content, offset).leftMap(_ => MissingArgumentError(operation))
          (l, newOffset) = longWithOffset
        } yield (Seq(l), newOffset)
      // These operands are read as unsigned LEB128, a variable-length encoding.
      case DW_OP_constu | DW_OP_plus_uconst | DW_OP_regx | DW_OP_piece =>
        for {
          intWithOffset <- readUnsignedLEB128(content, offset).leftMap(_ => MissingArgumentError(operation))
          (i, newOffset) = intWithOffset
        } yield (Seq(i.toLong), newOffset)
      // Register-based and signed-constant operands are read as signed LEB128 because they can be
      // negative.
      case DW_OP_breg0 | DW_OP_breg1 | DW_OP_breg2 | DW_OP_breg3 |
           DW_OP_breg4 | DW_OP_breg5 | DW_OP_breg6 | DW_OP_breg7 |
           DW_OP_breg8 | DW_OP_breg9 | DW_OP_breg10 | DW_OP_breg11 |
           DW_OP_breg12 | DW_OP_breg13 | DW_OP_breg14 | DW_OP_breg15 |
           DW_OP_breg16 | DW_OP_breg17 | DW_OP_breg18 | DW_OP_breg19 |
           DW_OP_breg20 | DW_OP_breg21 | DW_OP_breg22 | DW_OP_breg23 |
           DW_OP_breg24 | DW_OP_breg25 | DW_OP_breg26 | DW_OP_breg27 |
           DW_OP_breg28 | DW_OP_breg29 | DW_OP_breg30 | DW_OP_breg31 |
           DW_OP_fbreg | DW_OP_consts =>
        for {
          intWithOffset <- readSignedLEB128(content, offset).leftMap(_ => MissingArgumentError(operation))
          (i, newOffset) = intWithOffset
        } yield (Seq(i.toLong), newOffset)
      // Any other operation takes no operands, so the offset is returned unchanged.
      case _ => (Seq[Long](), offset).asSuccess
    }
  }
}
