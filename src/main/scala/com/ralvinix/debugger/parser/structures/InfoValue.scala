/*
 * Gives each value type its own raw byte encoding: ints and longs as little-endian fixed-width
 * fields, strings NUL-terminated, blocks copied unchanged.
 */
package com.ralvinix.debugger.parser.structures

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.Charset

sealed trait InfoValue {
  def toByteArray: Array[Byte]
}

case class IntValue(value: Int) extends InfoValue {
  /**
   * IntValue(1) yields 01 00 00 00; the order is set explicitly because ByteBuffer defaults to
   * big-endian.
   */
  override def toByteArray: Array[Byte] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array
}

case class StringValue(value: String) extends InfoValue {
  // NUL-terminated bytes in the platform's default charset
  override def toByteArray: Array[Byte] = value.getBytes(Charset.defaultCharset()).:+(0.toByte)
}

case class LongValue(value: Long) extends InfoValue {
  override def toByteArray: Array[Byte] = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array
}

case class BlockValue(value: Vector[Byte]) extends InfoValue {
  /**
   * No length prefix or terminator is added.
   */
  override def toByteArray: Array[Byte] = value.toArray
}
