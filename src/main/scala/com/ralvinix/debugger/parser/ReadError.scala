/*
 * Read failures for the parser, each a ParsingError whose get builds a message from the bad offset
 * or bytes.
 */
package com.ralvinix.debugger.parser

sealed trait ReadError extends ParsingError

case class IndexOutOfBounds(offset: Int) extends ReadError {
  override def get: String = s"$offset is not a valid offset"
}

case class InvalidLEB128EncodingError(data: Vector[Byte]) extends ReadError {
  private val formattedData: String =
    // Masking with 0xff makes each byte unsigned, so -1 prints as 0xff, not a negative number.
    data.map(b => f"0x${b & 0xff}%02x").mkString("[", ", ", "]")
  override def get: String = s"Cannot decode a LEB128 number from $formattedData"
}
