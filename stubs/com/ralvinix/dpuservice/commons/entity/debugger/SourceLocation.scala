// Stand-in for the maker's shared entity model, which no registry serves: the rows of the line
// table and the files they name.
package com.ralvinix.dpuservice.commons.entity.debugger

/**
 * One row of the DWARF line table.
 */
case class SourceLocation(address: InstructionAddress,
                          fileId: FileId,
                          lineNumber: Int,
                          column: Int,
                          isStatement: Boolean,
                          basicBlock: Boolean,
                          isEndSequence: Boolean,
                          prologueEnd: Boolean,
                          epilogueBegin: Boolean,
                          isa: Int,
                          discriminator: Int) {
  def columnNumber: Int = column

  def isPrologueEnd: Boolean = prologueEnd

  /**
   * DWARF's is_stmt: the row is a recommended breakpoint location.
   */
  def isBreakpointLocation: Boolean = isStatement
}

object SourceLocation {
  /**
   * The line state machine's registers at the start of a sequence, as DWARF defines them.
   */
  val default_ : SourceLocation = SourceLocation(
    address = 0,
    fileId = 1,
    lineNumber = 1,
    column = 0,
    isStatement = false,
    basicBlock = false,
    isEndSequence = false,
    prologueEnd = false,
    epilogueBegin = false,
    isa = 0,
    discriminator = 0
  )
}

case class SourceLineInformation(files: Map[FileId, String], sourceLines: Seq[SourceLocation])
