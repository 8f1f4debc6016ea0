package com.ralvinix.debugger.parser

/**
 * No fields, so all instances of one class are equal; callers can only tell errors apart by type
 * or message.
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

/**
 * Reports an absent node value rather than a truncated section.
 */
case class NoNodeValueFound() extends ParsingError {
  override def get: String = "A location was expecting a node value and got nothing"
}
