/*
 * Names the eleven debug sections the parser recognises and gives each a distinct parsingOrder
 * from 0 to 10. It maps an exact section name to its case object, or returns an UnknownSectionType
 * error for any other string.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

sealed trait SectionType {
  /**
   * Ranks sections for parsing: DebugLINE is 0 and DebugFRAME is 10, with no repeats, so sorting
   * by it gives one fixed order.
   */
  def parsingOrder: Int
}
case object DebugSTR extends SectionType { override def parsingOrder: Int = 1 }
case object DebugABBREV extends SectionType { override def parsingOrder: Int = 4 }
case object DebugINFO extends SectionType { override def parsingOrder: Int = 5 }
case object DebugRANGES extends SectionType { override def parsingOrder: Int = 3 }
case object DebugPUBNAMES extends SectionType { override def parsingOrder: Int = 7 }
case object DebugPUBTYPES extends SectionType { override def parsingOrder: Int = 8 }
case object DebugLINE extends SectionType { override def parsingOrder: Int = 0 }
case object DebugMACINFO extends SectionType { override def parsingOrder: Int = 6 }
case object DebugLOC extends SectionType { override def parsingOrder: Int = 2 }
case object DebugARANGES extends SectionType { override def parsingOrder: Int = 9 }
case object DebugFRAME extends SectionType { override def parsingOrder: Int = 10 }

object SectionType {
  case class UnknownSectionType(found: String)

  /**
   * Matching is exact and case-sensitive, so ".debug_info" falls to the error case. Each
   * ascription widens the object to SectionType, so the success carries the trait type.
   */
  def fromString(string: String): Challenge[UnknownSectionType, SectionType] = string match {
    case ".DEBUG_STR" => (DebugSTR: SectionType).asSuccess
    case ".DEBUG_ABBREV" => (DebugABBREV: SectionType).asSuccess
    case ".DEBUG_INFO" => (DebugINFO: SectionType).asSuccess
    case ".DEBUG_RANGES" => (DebugRANGES: SectionType).asSuccess
    case ".DEBUG_PUBNAMES" => (DebugPUBNAMES: SectionType).asSuccess
    case ".DEBUG_PUBTYPES" => (DebugPUBTYPES: SectionType).asSuccess
    case ".DEBUG_LINE" => (DebugLINE: SectionType).asSuccess
    case ".DEBUG_MACINFO" => (DebugMACINFO: SectionType).asSuccess
    case ".DEBUG_LOC" => (DebugLOC: SectionType).asSuccess
    case ".DEBUG_ARANGES" => (DebugARANGES: SectionType).asSuccess
    case ".DEBUG_FRAME" => (DebugFRAME: SectionType).asSuccess
    // Keeps the unmatched string so the caller can report which name was rejected.
    case e => UnknownSectionType(e).asError
  }
}
