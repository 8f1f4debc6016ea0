package com.ralvinix.debugger.parser

import java.io.BufferedReader

import com.ralvinix.idioms.Challenges.{Challenge, TryToChallenge}

import scala.annotation.tailrec
import scala.io.Source
import scala.util.{Failure, Success, Try}
import scalaz.{-\/, \/-}

object ParserUtilities {
  import com.ralvinix.idioms.Challenges.challenge._

  /**
    * Gets a [[ReadableFile]] from a [[String]].
    */
  private[parser] def getReader(filePath: String): Challenge[UnavailableFileError, ReadableFile] = {
    Try {
      ReadableFile(filePath, Source.fromFile(filePath).bufferedReader())
    } match {
      case Failure(_) => UnavailableFileError(filePath).asError
      case Success(reader) => reader.asSuccess
    }
  }

  /**
    * Closes a [[ReadableFile]].
    */
  private[parser] def closeReader(file: ReadableFile): Challenge[UnavailableFileError, Unit] = {
    Try {
      file.reader.close()
    } match {
      case Failure(_) => UnavailableFileError(file.name).asError
      case Success(u) => u.asSuccess
    }
  }

  /**
    * Gets the next non-blank, non-comment line.
    */
  @tailrec
  private[parser] def getNextMeaningfulLine(file: ReadableFile): Challenge[EndOfFileError, String] = {
    Try {
      file.reader.readLine()
    } match {
      // Read failures are reported as end of file too.
      case Failure(_) => EndOfFileError(file.name).asError
      // readLine returns null at end of stream.
      case Success(null) => EndOfFileError(file.name).asError
      // Only truly empty lines are skipped, not lines holding just whitespace.
      case Success(line) if line.isEmpty || line.startsWith("//") => getNextMeaningfulLine(file)
      case Success(line) => line.asSuccess
    }
  }

  /**
    * Parses an [[Int]] from a [[String]].
    */
  private[parser] def parseInt(string: String): Challenge[NotAnIntegerError, Int] = {
    Try {
      // Surrounding whitespace and values outside the Int range fail.
      Integer.parseInt(string)
    } match {
      case Failure(_) => NotAnIntegerError(string).asError
      case Success(integer) => integer.asSuccess
    }
  }

  /**
    * From a starting position in a vector, reads the next unsigned LEB128 encoded number.
    */
  private[debugger] def readUnsignedLEB128(data: Vector[Byte], offset: Int): Challenge[InvalidLEB128EncodingError, (Int, Int)] = {
    readLEB128Rec(data, offset, 0, 0)._1
  }

  // Returns the decoding result along with the shift of the last byte read
  @tailrec
  private def readLEB128Rec(data: Vector[Byte], offset: Int,
                            result: Int, shift: Int): (Challenge[InvalidLEB128EncodingError, (Int, Int)], Int) = {
    Try {
      data(offset)
    } match {
      // Running off the end before a byte with bit 7 clear is an encoding error.
      case Failure(_) => (InvalidLEB128EncodingError(data).asError, shift)
      case Success(byte) =>
        // Each byte supplies its low seven bits, lowest group first, and bit 7 marks that more
        // bytes follow.
        val newResult = result | ((byte & 0x7f) << shift)
        if ((byte & 0x80) == 0) {
          ((newResult, offset + 1).asSuccess, shift)
        } else {
          readLEB128Rec(data, offset + 1, newResult, shift + 7)
        }
    }
  }

  /**
    * From a starting position in a vector, reads the next signed LEB128 encoded number.
    */
  private[debugger] def readSignedLEB128(data: Vector[Byte], offset: Int): Challenge[InvalidLEB128EncodingError, (Int, Int)] = {
    // Decode as unsigned, and then fix the sign if needed
    val (res, shift) = readLEB128Rec(data, offset, 0, 0)
    res.map {
      case (value, newOffset) =>
        // shift is that of the last byte, so the value spans shift + 7 bits; if bit 6 of that byte
        // is set, the bits above are filled with ones. For the single byte 0x7f, 0x7f | -(1 << 7)
        // gives -1. Once shift + 7 reaches 32, the value already fills the Int and is left as is.
        if (shift + 7 < 32 && (data(newOffset - 1) & 0x40) != 0) {
          (value | -(1 << (shift + 7)), newOffset)
        } else {
          (value, newOffset)
        }
    }
  }

  /**
    * From a starting position in a vector, reads a byte.
    */
  private[debugger] def readByte(data: Vector[Byte], offset: Int): Challenge[IndexOutOfBounds, (Int, Int)] = {
    readData(data, offset, 1)
  }

  /**
    * From a starting position in a vector, reads two bytes in a little-endian manner.
    */
  private[debugger] def readShort(data: Vector[Byte], offset: Int): Challenge[IndexOutOfBounds, (Int, Int)] = {
    readData(data, offset, 2)
  }

  /**
    * From a starting position in a vector, reads four bytes in a little-endian manner.
    */
  private[debugger] def readInt(data: Vector[Byte], offset: Int): Challenge[IndexOutOfBounds, (Int, Int)] = {
    readData(data, offset, 4)
  }

  private def readData(data: Vector[Byte], offset: Int, size: Int): Challenge[IndexOutOfBounds, (Int, Int)] = {
    Try {
      (0 until size).foldLeft(0) {
        // The 0xff mask is needed because Byte widens with sign extension; without it, 0x80 would
        // set every higher bit. Bytes 0x34, 0x12 give 0x1234. With size 4 the result may be
        // negative.
        case (acc, index) => acc | ((data(offset + index) & 0xff) << (8 * index))
      }
    }.asChallenge
      .bimap(_ => IndexOutOfBounds(offset), value => (value, offset + size))
  }

  /**
    * From a starting position in a vector, reads a vector of a given number of bytes.
    */
  private[debugger] def readBytes(data: Vector[Byte], offset: Int, size: Int): Challenge[IndexOutOfBounds, (Vector[Byte], Int)] = {
    // The bound is checked up front because slice clamps to the vector's end instead of failing.
    if (data.length < offset + size) {
      IndexOutOfBounds(offset).asError
    } else {
      (data.slice(offset, offset + size), offset + size).asSuccess
    }
  }

  /**
    * From a starting position in a vector, reads a long (on 8 bytes).
    */
  private[debugger] def readLong(data: Vector[Byte], offset: Int): Challenge[IndexOutOfBounds, (Long, Int)] = {
    Try {
      (0 until 8).foldLeft(0L) {
        // The mask is a Long so that shifts up to 56 act on 64 bits rather than on an Int.
        case (acc, index) => acc | ((data(offset + index) & 0xffL) << (8 * index))
      }
    }.asChallenge
      .bimap(_ => IndexOutOfBounds(offset), value => (value, offset + 8))
  }

  /**
    * From a starting position in a vector, reads a null-terminated string.
    * Returns an IndexOutOfBounds error if the vector doesn't have enough data.
    */
  private[debugger] def readNullTerminatedString(data: Vector[Byte], offset: Int): Challenge[IndexOutOfBounds, (String, Int)] = {
    readNullTerminatedStringRec(data, offset, new StringBuilder())
  }

  @tailrec
  private def readNullTerminatedStringRec(data: Vector[Byte], offset: Int,
                                          builder: StringBuilder): Challenge[IndexOutOfBounds, (String, Int)] = {
    readByte(data, offset) match {
      case error@(-\/(_)) => error
      // The returned offset points past the zero terminator.
      case \/-((0, nextOffset)) => (builder.toString(), nextOffset).asSuccess
      // Each byte, from 0 to 255, becomes one char on its own, with no multi-byte decoding.
      case \/-((byte, nextOffset)) => readNullTerminatedStringRec(data, nextOffset, builder.append(byte.toChar))
    }
  }
}

private[parser] case class ReadableFile(name: String, reader: BufferedReader)
