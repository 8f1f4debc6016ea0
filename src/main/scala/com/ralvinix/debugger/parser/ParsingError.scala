/*
 * Defines the failures the debug-information parser can report, as case classes under one trait
 * that extends DebuggerError. Each class keeps the offending input, such as a path, raw text or a
 * numeric code, as a field and builds its message in get, so callers can match on the variant or
 * just show the text.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.api.DebuggerError

/**
 * Marker subtype, so parser failures can be matched apart from other DebuggerError kinds while
 * still passing wherever a DebuggerError is expected.
 */
trait ParsingError extends DebuggerError

/**
 * The cause is appended after a fixed prefix, e.g. InvalidData("bad header").get gives "cannot
 * parse debug information: bad header".
 */
case class InvalidData(cause: String) extends ParsingError {
  override def get: String = s"cannot parse debug information: $cause"
}

case class UnavailableFileError(filePath: String) extends ParsingError {
  override def get: String = s"The file '$filePath' is unavailable"
}

case class EndOfFileError(filePath: String) extends ParsingError {
  override def get: String = "Unexpected End of File"
}

case class NotAnIntegerError(string: String) extends ParsingError {
  override def get: String = s"Cannot parse '$string' as an integer"
}

/**
 * found holds the text read where the count was expected and is quoted beside the path.
 */
case class MissingNumberOfSectionsError(filePath: String, found: String) extends ParsingError {
  override def get: String =
    s"The number of sections is missing from '$filePath' (found '$found')"
}

case class UnknownSectionTypeError(found: String) extends ParsingError {
  override def get: String = s"Unknown section type (found '$found')"
}

case class SectionInfoNotFoundError(found: String) extends ParsingError {
  override def get: String =
    s"Cannot determine section type from '$found'"
}

/**
 * The Dwarf tag, attribute and form errors print the raw integer in decimal, e.g.
 * InvalidDwarfFormError(255) reads "Invalid Dwarf Form (found '255')".
 */
case class InvalidDwarfTagError(found: Int) extends ParsingError {
  override def get: String =
    s"Invalid Dwarf Tag (found '$found')"
}

case class InvalidDwarfAttributeError(found: Int) extends ParsingError {
  override def get: String =
    s"Invalid Dwarf Attribute (found '$found')"
}

case class InvalidDwarfFormError(found: Int) extends ParsingError {
  override def get: String =
    s"Invalid Dwarf Form (found '$found')"
}

case class UnknownLineSectionEntryTypeError(found: Int) extends ParsingError {
  override def get: String =
    s"Unknown type for a line section entry (found '$found')"
}

case class UnknownLocationNode(found: Int) extends ParsingError {
  override def get: String =
    s"Unknown type for a location node (found '$found')"
}
case class InvalidAddressSize(found: Int) extends ParsingError {
  override def get: String =
    s"Invalid Address Size (found '$found')"
}

/**
 * The incomplete-section errors take no parameters, so all instances of one class compare equal
 * and carry a fixed message.
 */
case class IncompleteStringSectionError() extends ParsingError {
  override def get: String = "The String Section is incomplete"
}

case class IncompleteAbbrevSectionError() extends ParsingError {
  override def get: String = "The Abbreviation Section is incomplete"
}

case class IncompletePublicSectionError() extends ParsingError {
  override def get: String = "A Public Section is incomplete"
}

case class IncompleteInfoSectionError() extends ParsingError {
  override def get: String = "The Info Section is incomplete"
}

case class IncompleteLineSectionError() extends ParsingError {
  override def get: String = "The Line Section is incomplete"
}

case class NoNodeValueFound() extends ParsingError {
  override def get: String = "A location was expecting a node value and got nothing"
}
