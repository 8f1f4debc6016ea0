/*
 * Accepts the macro-info section without reading any of its bytes and returns the given Dwarf
 * unchanged as a success.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges._

object MacInfoSectionParser extends SectionParser {
  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = dwarf.asSuccess
}
