/*
 * Turns a list of named debug sections into a single Dwarf value. Each name is upper-cased and
 * mapped to a section type, and any unrecognised name fails the whole parse. The typed sections
 * are then sorted by parsing order and folded through their section parsers. Each parser receives
 * the Dwarf built so far, and the first error stops the fold.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

import scala.annotation.tailrec
import scala.collection.immutable.Map
import scalaz.{-\/, \/-}

object DwarfParser {

  /**
   * Returns the Dwarf unchanged, so frame sections are accepted but their bytes are never read.
   */
  private object IgnoredSectionParser extends SectionParser {
    override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[Nothing, Dwarf] = dwarf.asSuccess
  }

  private val sectionParsers: Map[SectionType, SectionParser] = Map[SectionType, SectionParser](
    DebugSTR -> StringSectionParser,
    DebugABBREV -> AbbreviationSectionParser,
    DebugPUBNAMES -> PublicNameSectionParser,
    DebugPUBTYPES -> PublicTypeSectionParser,
    DebugLINE -> LineSectionParser,
    DebugRANGES -> RangeSectionParser,
    DebugINFO -> InfoSectionParser,
    DebugMACINFO -> MacInfoSectionParser,
    DebugLOC -> LocSectionParser,
    DebugARANGES -> AddressRangeSectionParser,
    DebugFRAME -> IgnoredSectionParser
  )

  private[debugger] def parse(debugSections: List[(String, Vector[Byte])]): Challenge[ParsingError, Dwarf] = {

    @tailrec
    def rec(remaining: List[(String, Vector[Byte])], sections: List[(SectionType, Vector[Byte])]): Challenge[ParsingError, List[(SectionType, Vector[Byte])]] = {
      remaining match {
        case Nil =>
          // Parsers run by parsingOrder rather than input order; sortBy is stable, so sections of
          // the same type keep their input order.
          sections.sortBy(_._1.parsingOrder).asSuccess
        case (sectionName, sectionContent) :: tail =>
          SectionType.fromString(sectionName.toUpperCase) match {
            // Stops at the first unknown section, reporting its name in its original case.
            case -\/(_) => Error(UnknownSectionTypeError(sectionName))
            case \/-(sectionType) =>
              rec(tail, sections :+ (sectionType -> sectionContent))
          }
      }
    }

    rec(debugSections, Nil)
      .flatMap(parseContent)
  }

  private def parseContent(sections: List[(SectionType, Vector[Byte])]): Challenge[ParsingError, Dwarf] = {
    // Starts from Dwarf.cleanDwarf; once res holds an error, the for-comprehension skips every
    // remaining parser.
    sections.foldLeft[Challenge[ParsingError, Dwarf]](Dwarf.cleanDwarf.asSuccess) {case (res, sectionAndBytes) =>
      val (sectionType, bytes) = sectionAndBytes
      for {
        consistentDwarf <- res
        updatedDwarf <- sectionParsers(sectionType).parse(consistentDwarf, bytes)
      } yield updatedDwarf
    }
  }

}
