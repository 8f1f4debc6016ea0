/*
 * Implements SectionParser by returning the given Dwarf unchanged.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.idioms.Challenges.{Challenge, Ok}

object AddressRangeSectionParser extends SectionParser {
  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = {
    // Content is never read, so any input, empty included, yields Ok.
    Ok(dwarf)

  }
}
