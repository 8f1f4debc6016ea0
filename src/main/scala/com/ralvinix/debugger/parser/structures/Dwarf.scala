/*
 * Case classes holding parsed DWARF debug data: a Dwarf aggregate of maps keyed by integer offsets
 * or codes, abbreviations giving each entry's tag and attribute forms, and Info entries that point
 * to their abbreviation through DwarfAbbreviationId and to a parent by code.
 * compilationUnitDirectories is a mutable map, so copies of a Dwarf share it.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.debugger.parser.LineSectionParser.LineSectionInfo
import com.ralvinix.dpuservice.commons.entity.debugger.InstructionRange

import scala.collection.immutable.ListMap
import scala.collection.mutable

/**
 * Keys an abbreviation by its code together with an offset, so the same code at two offsets stays
 * two distinct map entries.
 */
case class DwarfAbbreviationId(code: Int, offset: Int)

case class Dwarf(
   strings: Map[Int, String],
   abbreviations: Map[DwarfAbbreviationId, Abbreviation],
   info: Map[Int, Info],
   publicTypes: Map[Int, String],
   publicNames: Map[Int, String],
   lineSections: List[LineSectionInfo],
   locationLists: Map[Int, Map[Int, LocationListInProgress]],
   rangeLists: Map[Int, Map[Int, List[InstructionRange]]],
   compilationUnitDirectories: mutable.Map[Int, String],
   currentInfoCode: Int,
   currentInfoSection: Int
 ) {
  /**
   * Prints only strings, abbreviations, info and public types and names; line sections, location
   * and range lists, directories and both counters are left out.
   */
  override def toString: String = {
    "DWARF Structure:\n" +
      "Strings: (Index,String)\n" +
      strings.map(_.toString).mkString("\n") +
      "\n\nAbbreviations:\n" +
      abbreviations.values.map(_.toString).mkString("\n\n") +
      "\n\nInfo:\n" +
      info.values.map(_.toString).mkString("\n\n") +
      "\n\nPublic Types: (Offset,Name)\n" +
      publicTypes.map(_.toString()).mkString("\n") +
      "\n\nPublic Names: (Offset,Name)\n" +
      publicNames.map(_.toString()).mkString("\n")
  }

}

object Dwarf {
  /**
   * A def, so each call builds a fresh mutable directory map; currentInfoCode starts at 1 and
   * currentInfoSection at 0.
   */
  def cleanDwarf: Dwarf = Dwarf(
    Map(), Map(), Map(), Map(), Map(), List(), Map(), Map(), mutable.Map(), 1, 0
  )
}

case class Abbreviation(
   code: Int,
   tag: DwarfTag,
   hasChildren: Boolean,
   attributes: ListMap[DwarfAttribute, DwarfForm]
 ) {
  override def toString: String =
    "Code: " + code + "\n" +
      "Tag: " + tag + "\n" +
      (if (hasChildren) "Has Children" else "No Children") + "\n" +
      "Attributes:\n" + attributes.map(_.toString).mkString("\n")
}

case class InfoOffset(base: Int, offset: Int) {
  def toAbsoluteFromBeginningOfInfoSection : Int = base + offset
  /**
   * Ignores base: offset 5 gives 16, while the section-absolute form with base 100 gives 105.
   */
  def toAbsoluteFromBeginningOfInfoSubsection : Int = offset + 11
  /* offset due to the size of the header added to the one of the section offset */
}

case class Info(
   code: Int,
   abbrevCode: DwarfAbbreviationId,
   offset: InfoOffset,
   sectionNo: Int,
   father: Option[Int],
   attributes: Map[DwarfAttribute, InfoValue]
 ) {
  override def toString: String =
    "Code: " + code + "\n" +
      "Offset: " + offset + "\n" +
      "Father: " + father + "\n" +
      "Attributes:\n" + attributes.map(_.toString).mkString("\n")
}
