/*
 * Error cases for processing parsed DWARF data. Each case builds its human-readable message in
 * get, which it overrides from DebuggerError. Both traits are sealed, so every subtype is declared
 * here and the compiler can check matches over ProcessingError or LocationParsingError for
 * exhaustiveness. Errors tied to a debug entry identify it as info#sectionNo:code, which lets a
 * message be traced back to that entry.
 */
package com.ralvinix.debugger.process

import com.ralvinix.debugger.api.DebuggerError
import com.ralvinix.debugger.parser.structures._
import com.ralvinix.debugger.process.structures.TypeInProgress
import com.ralvinix.dpuservice.commons.entity.debugger.{DataObject, Type}

sealed trait ProcessingError extends DebuggerError

/**
 * Narrower family for failures while decoding location operations; its cases are still
 * ProcessingErrors, so anything handling the broader trait also receives them.
 */
sealed trait LocationParsingError extends ProcessingError

case class UnknownOperationError(found: Byte) extends LocationParsingError {
  /**
   * Byte.toString prints signed decimal, so an opcode byte 0xF0 appears in the message as '-16'.
   */
  override def get: String = s"Unknown Dwarf Operation (found '${found.toString}')"
}

case class MissingArgumentError(operation: DwarfOperation) extends LocationParsingError {
  override def get: String = s"Missing an argument for the Dwarf Operation '${operation}'"
}

case class MissingAttributeError(attribute: DwarfAttribute, info: Info) extends ProcessingError {
  /**
   * An Info with sectionNo 2 and code 7 is shown here as info#2:7.
   */
  override def get: String = s"The attribute '${attribute}' is missing for the info#${info.sectionNo}:${info.code}"
}

case class IncorrectValueTypeError(found: InfoValue, attribute: DwarfAttribute, info: Info) extends ProcessingError {
  override def get: String = s"Incorrect type for the value of the attribute '${attribute}' in the info#${info.sectionNo}:${info.code} (found '${found}')"
}

case class InvalidAttributeValueError(found: InfoValue, attribute: DwarfAttribute, info: Info) extends ProcessingError {
  override def get: String = s"Incorrect value for the attribute '${attribute}' in the info#${info.sectionNo}:${info.code} (found '${found}')"
}

case class UnexpectedTagError(found: DwarfTag, info: Info) extends ProcessingError {
  override def get: String = s"The tag '${found}' is not expected in the current context (info#${info.sectionNo}:${info.code})"
}

case class UnknownOffsetReferenceError(found: Int) extends ProcessingError {
  override def get: String = s"Unknown Offset Reference (found '${found.toString}')"
}

case class UnknownTypeCodeReferenceError(found: Int) extends ProcessingError {
  override def get: String = s"Unknown Type Code Reference (found '${found.toString}')"
}

case class UnexpectedTypeReferenceError(found: Type) extends ProcessingError {
  override def get: String = s"Unexpected Type Reference in that context (found '${found}')"
}

case class UnexpectedTypeInProgressError(found: TypeInProgress) extends ProcessingError {
  override def get: String = s"The type '${found}' is not expected in the current context"
}

case class UnexpectedVariableError(found: DataObject) extends ProcessingError {
  override def get: String = s"The variable '${found}' is not expected in the current context"
}

case class UnexpectedOperationError(found: DwarfOperation) extends ProcessingError {
  override def get: String = s"The operation '${found}' is not expected in the current context"
}

case class UnexpectedSequencedOperationError(found: Seq[DwarfOperation]) extends ProcessingError {
  /**
   * The found operations are kept on the value for callers, but the message does not include them.
   */
  override def get: String = "A sequenced operation is not expected in the current context"
}
