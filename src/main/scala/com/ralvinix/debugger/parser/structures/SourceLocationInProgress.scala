/*
 * Marker trait plus one row type pairing file, line and column with an instruction address, flags,
 * optional statement and isa values, and a discriminator.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.dpuservice.commons.entity.debugger.{ColumnNumber, FileId, InstructionAddress, LineNumber}

trait SourceLocationInProgress

case class GenericSourceLocation(
  fileId: FileId,
  lineNumber: LineNumber,
  columnNumber: ColumnNumber,
  address: InstructionAddress,
  isBasicBlock: Boolean,
  isPrologueEnd: Boolean,
  isEpilogueBegin: Boolean,
  isStatement: Option[Boolean],
  isa: Option[Int],
  discriminator: Int
) extends SourceLocationInProgress

object GenericSourceLocation {
  /**
   * Builds a row from position and address alone: all three flags false, isStatement and isa None,
   * discriminator 0.
   */
  def base(fileId: FileId, lineNo: LineNumber, columnNo: ColumnNumber, pc: InstructionAddress) =
    GenericSourceLocation(fileId, lineNo, columnNo, pc, isBasicBlock = false, isPrologueEnd = false, isEpilogueBegin = false, None, None, 0)
}
