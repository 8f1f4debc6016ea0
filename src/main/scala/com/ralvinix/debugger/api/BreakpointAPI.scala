/*
 * Answers source-level questions from the source line table in DebugInformation: the next
 * breakpoint or end-of-prologue entry after an address within a scope, whether an address is a
 * breakpoint location, which address matches a file, line and column, and which entry describes an
 * address. The two forward searches share takeFirstBlockVerifying, so each sees only one
 * contiguous run of entries.
 */
package com.ralvinix.debugger.api
import com.ralvinix.dpuservice.commons.entity.debugger._

import scala.annotation.tailrec

object BreakpointAPI {
  def fetchNextPossibleBreakpoint(context: DebugInformation,
                                  currentInstruction: InstructionAddress,
                                  scope: InstructionRange,
                                  includingCurrentInstruction: Boolean): Option[SourceLocation] =
    // Example: current 0x10 not included, scope.last 0x16, entries at 0x08, 0x10, 0x14, 0x18: 0x08
    // and 0x10 are skipped, 0x14 is kept, 0x18 ends the run, and the first breakpoint entry in
    // that run is returned.
    takeFirstBlockVerifying(
      context.sourceLineInformation.sourceLines,
      (l: SourceLocation) => {
        (
          l.address > currentInstruction
          || (
            includingCurrentInstruction
            && l.address == currentInstruction
          )
        ) && l.address <= scope.last
      }
    ).find(_.isBreakpointLocation)

  def fetchNextEndOfPrologue(context: DebugInformation,
                             currentInstruction: InstructionAddress,
                             scope: InstructionRange,
                             includingCurrentInstruction: Boolean): Option[SourceLocation] =
    // Uses the same window as the breakpoint search, but returns the first entry in it flagged as
    // prologue end.
    takeFirstBlockVerifying(
      context.sourceLineInformation.sourceLines,
      (l: SourceLocation) => {
        (
          l.address > currentInstruction
          || (
            includingCurrentInstruction
            && l.address == currentInstruction
          )
        ) && l.address <= scope.last
      }
    ).find(_.isPrologueEnd)

  def isAddressAPossibleBreakpointLocation(context: DebugInformation, address: InstructionAddress) =
    context.sourceLineInformation.sourceLines
      .exists(
        location =>
          location.isBreakpointLocation
          && location.address == address
      )

  def findPcForSourceLocation(context: DebugInformation,
                              fileId: FileId,
                              lineNumber: LineNumber,
                              columnNumber: ColumnNumber): Option[InstructionAddress] =
    context.sourceLineInformation.sourceLines
      .filter {
        l =>
          // Column is compared separately from line, so an entry on a later line with a smaller
          // column is dropped; sortBy is stable, so entries on the same line keep table order.
          l.fileId == fileId &&
            l.isBreakpointLocation &&
            l.lineNumber >= lineNumber &&
            l.columnNumber >= columnNumber
      }
      .sortBy(_.lineNumber)
      .headOption
      .map(_.address)

  def findSourceLocationForPc(context: DebugInformation,
                              instructionAddress: InstructionAddress): Option[SourceLocation] = {
    val previousCandidates = context.sourceLineInformation.sourceLines.takeWhile(_.address <= instructionAddress)
    val currentCandidates = previousCandidates.dropWhile(_.address < instructionAddress)
    // Prefers the last entry exactly at the address, else the last one before it; with entries
    // 0x0, 0x4, 0x8 and address 0x6, the 0x4 entry is returned.
    currentCandidates.lastOption orElse previousCandidates.lastOption
  }

  // Skips the leading elements not verifying f, then keeps the first run of elements verifying it
  private def takeFirstBlockVerifying[T](seq: Seq[T], f: T => Boolean) : Seq[T] =
    dropWhileAndTakeTheRest(seq, f andThen (_.unary_!)).takeWhile(f)

  @tailrec
  private def dropWhileAndTakeTheRest[T](seq: Seq[T], f: T => Boolean) : Seq[T] = {
    seq.headOption match {
      case Some(head) if f(head) => dropWhileAndTakeTheRest(seq.tail, f)
      case _ => seq
    }
  }
}
