/*
 * Decodes a range-list section into lists of instruction ranges and stores them in the Dwarf under
 * its current info section. parse walks the content from offset 0. parseRangeList reads one list
 * at a time, and parseRangeListEntries collects entries until the terminator pair that
 * parseRangeListEntry detects. Each list is keyed by the offset where it starts.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities._
import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.dpuservice.commons.entity.debugger.InstructionRange
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

import scala.annotation.tailrec

object RangeSectionParser extends SectionParser {

  /**
   * Turns any read failure into IncompleteInfoSectionError and drops the original error.
   */
  private implicit class ContextualReadResult[E <: ReadError, S](r: Challenge[E, S]) {
    def inContext: Challenge[IncompleteInfoSectionError, S] = {
      r.leftMap(_ => new IncompleteInfoSectionError())
    }
  }

  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = {
    @tailrec
    def rec(dwarf: Dwarf, content: Vector[Byte], offset: Int): Challenge[ParsingError, Dwarf] = {
      parseRangeList(content, offset) match {
        case e@(-\/(_)) => e
        // Only the exact content end ends parsing; a list that holds only its terminator is stored
        // empty like any other.
        case \/-((Nil, newOffset)) if newOffset == offset => dwarf.asSuccess
        case \/-((ranges, newOffset)) =>
          // Lists already stored for this info section are kept, and a list at the same starting
          // offset replaces the earlier one.
          val sectionRangeLists = dwarf.rangeLists.getOrElse(dwarf.currentInfoSection, Map.empty[Int, List[InstructionRange]])
          val updatedSectionRangeLists = sectionRangeLists + (offset -> ranges)
          val updatedDwarf = dwarf.copy(rangeLists = dwarf.rangeLists + (dwarf.currentInfoSection -> updatedSectionRangeLists))
          rec(updatedDwarf, content, newOffset)
      }
    }

    rec(dwarf, content, 0)
  }

  private def parseRangeList(content: Vector[Byte], offset: Int): Challenge[ParsingError, (List[InstructionRange], Int)] = {
    // At content end this returns an empty list with the offset unchanged, which rec treats as the
    // signal to stop.
    if (content.length == offset) (Nil, offset).asSuccess
    else parseRangeListEntries(content, offset, List.empty[InstructionRange])
  }

  @tailrec
  private def parseRangeListEntries(content: Vector[Byte],
                                    offset: Int,
                                    ranges: List[InstructionRange]): Challenge[ParsingError, (List[InstructionRange], Int)] = {
    parseRangeListEntry(content, offset) match {
      case e@(-\/(_)) => e
      case \/-((None, newOffset)) => (ranges, newOffset).asSuccess
      // Appending keeps the ranges in the order they appear in the section.
      case \/-((Some(range), newOffset)) => parseRangeListEntries(content, newOffset, ranges :+ range)
    }
  }

  private def parseRangeListEntry(content: Vector[Byte], offset: Int): Challenge[ParsingError, (Option[InstructionRange], Int)] = {
    // For example, a begin of 0x100 and an end of 0x120 become InstructionRange(0x100, 0x11F), and
    // the offset moves past both reads.
    for {
      // If either read fails, the whole parse fails and the updated Dwarf is lost.
      beginningAddressAndOffsetAfterBeginningAddress <- readInt(content, offset).inContext
      (beginningAddress, offsetAfterBeginningAddress) = beginningAddressAndOffsetAfterBeginningAddress
      endingAddressAndOffsetAfterEndingAddress <- readInt(content, offsetAfterBeginningAddress).inContext
      (endingAddress, offsetAfterEndingAddress) = endingAddressAndOffsetAfterEndingAddress
    } yield {
      // A (0, 0) pair ends the range list; the ending address is exclusive
      if (beginningAddress == 0 && endingAddress == 0) {
        (None, offsetAfterEndingAddress)
      } else {
        (Some(new InstructionRange(beginningAddress, endingAddress - 1)), offsetAfterEndingAddress)
      }
    }
  }
}
