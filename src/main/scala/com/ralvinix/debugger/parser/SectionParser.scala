/*
 * Each section parser folds one section's bytes into a Dwarf or fails.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.idioms.Challenges.Challenge

trait SectionParser {
  private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf]
}
