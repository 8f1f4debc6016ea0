/*
 * Splits a zero-terminated string section into strings keyed by the byte offset where each starts,
 * and merges them into the Dwarf's strings.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._

object StringSectionParser extends SectionParser {

  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = {
    // A section whose last byte isn't zero is rejected as incomplete.
    if (content.last != 0) {
      new IncompleteStringSectionError().asError
    } else {
      // For example, bytes a b 0 c 0 give {0 -> "ab", 3 -> "c"}, and adjacent zeros give empty
      // strings.
      val newStrings = content
        .zipWithIndex
        .filter { case (char, _) => char == 0 }
        .map { case (_, index) => index }
        .foldLeft((0, Map[Int, String]())) {
          case ((currentInternalOffset, strings), nextEndingInternalOffset) =>
            val newEntry = currentInternalOffset -> new String(content.slice(currentInternalOffset, nextEndingInternalOffset).toArray)
            (nextEndingInternalOffset + 1, strings + newEntry)
        }
        ._2
      // With ++, new entries replace existing ones at the same offset.
      dwarf.copy(strings = dwarf.strings ++ newStrings).asSuccess
    }
  }
}
