/*
 * Maps each instruction range to a byte vector, one entry per distinct range.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.dpuservice.commons.entity.debugger.InstructionRange

case class LocationListInProgress(
  ranges: Map[InstructionRange, Vector[Byte]]
)
