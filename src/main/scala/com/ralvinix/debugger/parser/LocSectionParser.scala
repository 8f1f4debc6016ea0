/*
 * Turns the bytes of a location-list section into location lists and stores them in the Dwarf
 * under section key 0, each keyed by the byte offset where that list starts. parse walks the
 * content list by list until the offset lands exactly on the content length. Each list is read
 * entry by entry by parseLocationListEntries until a terminating entry. Each entry is two
 * addresses read by readInt, optionally followed by a description block that starts with a length
 * read by readShort. Any read failure becomes an IncompleteInfoSectionError and stops the whole
 * parse.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities.{readInt, readShort}
import com.ralvinix.debugger.parser.structures._
import com.ralvinix.dpuservice.commons.entity.debugger.InstructionRange
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges._

import scala.annotation.tailrec
import scalaz.{-\/, \/-}

object LocSectionParser extends SectionParser {

  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = {

    @tailrec
    def rec(dwarf: Dwarf, offset: Int): Challenge[ParsingError, Dwarf] = {
      // Each recursive step either ends at the content end, fails, or stores one list and
      // continues from the offset just past that list's terminating entry.
      parseLocationList(content, offset) match {
        case -\/(error) => error.-\/
        case \/-((None, _)) => dwarf.asSuccess
        case \/-((Some(locationList), newOffset)) =>
          val sectionLocationLists = dwarf.locationLists
            .getOrElse(0, Map.empty[Int, LocationListInProgress])

          // Offsets only grow between steps, so no stored list is overwritten by a later one.
          val updatedSectionLocationLists = sectionLocationLists + (offset -> locationList)
          rec(dwarf.copy(
            locationLists = dwarf.locationLists + (0 -> updatedSectionLocationLists)
          ), newOffset)
      }
    }

    rec(dwarf, 0)
  }

  /**
   * Replaces any ReadError with a fresh IncompleteInfoSectionError and drops its details, so every
   * read failure looks the same to callers.
   */
  private implicit class ContextualReadResult[E <: ReadError, S](r: Challenge[E, S]) {
    def inContext: Challenge[IncompleteInfoSectionError, S] = r.leftMap(_ => IncompleteInfoSectionError())
  }

  private def parseLocationList(content: Vector[Byte],
                                offset: Int
                               ): Challenge[ParsingError, (Option[LocationListInProgress], Int)] = {
    // An offset exactly at the content length means there are no more lists. Any other offset
    // starts a new list, even an empty one made only of a terminating entry.
    if (content.length == offset) {
      (None, offset).asSuccess
    } else {
      parseLocationListEntries(content, offset, Map.empty)
        .map {
          case (locationList, newOffset) => (Some(locationList), newOffset)
        }
    }
  }

  @tailrec
  private def parseLocationListEntries(content: Vector[Byte],
                                       offset: Int,
                                       ranges: Map[InstructionRange, Vector[Byte]]
                                      ): Challenge[ParsingError, (LocationListInProgress, Int)] = {
    parseLocationListEntry(content, offset) match {
      case -\/(error) => error.-\/
      case \/-((None, newOffset)) => (LocationListInProgress(ranges), newOffset).asSuccess
      case \/-((Some((range, description)), newOffset)) =>
        // If two entries have the same range, the later description replaces the earlier one in
        // the map.
        parseLocationListEntries(content, newOffset, ranges + (range -> description))
    }
  }

  private def parseLocationListEntry(content: Vector[Byte],
                                     offset: Int
                                    ): Challenge[ParsingError, (Option[(InstructionRange, Vector[Byte])], Int)] = {
    for {
      beginningAddressWithOffset <- readInt(content, offset).inContext
      (beginningAddress, offsetAfterBeginningAddress) = beginningAddressWithOffset
      endingAddressWithOffset <- readInt(content, offsetAfterBeginningAddress).inContext
      (endingAddress, offsetAfterEndingAddress) = endingAddressWithOffset
      result <- {
        // Both addresses zero: end of the location list
        if (beginningAddress == 0x00000000 && endingAddress == 0x00000000) {
          (None, offsetAfterEndingAddress).asSuccess
        } else if (beginningAddress == 0xFFFFFFFF) {
          //TODO: Check that the specific endingAddress also can not be inferred
          (
            Some(InstructionRange(beginningAddress, endingAddress / 8), Vector()),
            offsetAfterEndingAddress
          ).asSuccess
        } else {

          parseLocationDescription(content, offsetAfterEndingAddress).map {
            case (description, newOffset) =>
              (
                Some(InstructionRange(beginningAddress / 8,
                  endingAddress / 8 - 1), description)
                , newOffset
              )
          }
        }
      }
    } yield result
  }

  private def parseLocationDescription(content: Vector[Byte],
                                       offset: Int
                                      ): Challenge[ParsingError, (Vector[Byte], Int)] = {
    for {
      sizeWithOffset <- readShort(content, offset).inContext
      (size, afterSizeOffset) = sizeWithOffset
      // The block holds the size bytes that follow the length field.
      block = content.slice(afterSizeOffset, afterSizeOffset + size)
    } yield (block, afterSizeOffset + size)
  }
}
