// Stand-in for the maker's shared entity model, which no registry serves: the identifiers and
// addresses that the debugger model is keyed by, with the conversions from and to Int that its
// callers rely on.
package com.ralvinix.dpuservice.commons.entity.debugger

import scala.language.implicitConversions

/**
 * An instruction index, as FixupIramAddress gives it.
 */
case class InstructionAddress(address: Int) {
  def +(offset: Int): InstructionAddress = InstructionAddress(address + offset)
}

object InstructionAddress {
  implicit def fromInt(address: Int): InstructionAddress = InstructionAddress(address)
  implicit def toInt(instruction: InstructionAddress): Int = instruction.address
  implicit val ordering: Ordering[InstructionAddress] = Ordering.by(_.address)
}

/**
 * Both ends are included.
 */
case class InstructionRange(first: Int, last: Int) {
  def contains(address: Int): Boolean = first <= address && address <= last
}

case class FileId(id: Int)

object FileId {
  val firstFileId: Int = 0
  implicit def fromInt(id: Int): FileId = FileId(id)
}

case class LineNumber(line: Int)

object LineNumber {
  implicit def fromInt(line: Int): LineNumber = LineNumber(line)
  implicit def toInt(lineNumber: LineNumber): Int = lineNumber.line
}

case class ColumnNumber(column: Int)

object ColumnNumber {
  implicit def fromInt(column: Int): ColumnNumber = ColumnNumber(column)
  implicit def toInt(columnNumber: ColumnNumber): Int = columnNumber.column
}

/**
 * The code of a debug information entry, numbered across all units.
 */
case class InfoCode(code: Int)

object InfoCode {
  implicit def fromInt(code: Int): InfoCode = InfoCode(code)
  implicit def toInt(infoCode: InfoCode): Int = infoCode.code
}
