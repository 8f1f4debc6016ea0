package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities.{readUnsignedLEB128, readByte}
import com.ralvinix.debugger.parser.structures._

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scala.annotation.tailrec
import scala.collection.immutable.ListMap
import scalaz.{-\/, \/-}
import scalaz.Scalaz._

/**
 * Parser for the abbreviation section of the DWARF's debug info entries.
 */
object AbbreviationSectionParser extends SectionParser {
  /**
   * Extend a Challenge with the ability to contextualize its error as a ParsingError.
   *
   * @param r the Challenge to contextualize
   * @tparam E the type of the original error
   * @tparam S the type of the success case
   */
  private implicit class ContextualResult[E, S](private[this] val r: Challenge[E, S]) {
    /**
     * Maps the decoding and reading errors of the structure helpers onto ParsingError, so they can
     * be combined in the same for-comprehensions as this parser's own results.
     */
    def inContext: Challenge[ParsingError, S] =
      r leftMap {
        case DwarfForm.UnknownFormEncoding(form) => InvalidDwarfFormError(form)
        case DwarfAttribute.UnknownAttributeEncoding(attribute) => InvalidDwarfAttributeError(attribute)
        case DwarfTag.UnknownTagEncoding(tag) => InvalidDwarfTagError(tag)
        // Any read past the end of the section is reported as an incomplete abbreviation section,
        // whatever field was being read.
        case _: ReadError => IncompleteAbbrevSectionError()
      }
  }

  /**
   * @inheritdoc
   */
  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] =
    // The first abbreviation table always starts at offset 0 of the section.
    parseRec(dwarf, content, currentOffset = 0, abbreviationOffset = 0)

  /**
   * Recursive helper to implement [[parse]]
   *
   * @param dwarf the current state of the parsed DWARF info
   * @param content the bytes composing the abbreviation section
   * @param currentOffset the current reading offset inside `content`
   * @param abbreviationOffset the offset of the current abbreviation inside `content`
   * @return either the fully parsed DWARF info or a parsing error
   */
  @tailrec
  private def parseRec(dwarf: Dwarf,
                       content: Vector[Byte],
                       currentOffset: Int,
                       abbreviationOffset: Int): Challenge[ParsingError, Dwarf] = {
    /*
     * Termination of the recursion
     */
    if (currentOffset >= content.length) {
      // Empty content returns `dwarf` unchanged. A final table without a terminating null entry is
      // also accepted.
      dwarf.asSuccess
    } else {
      /*
       * Attempt to parse an abbreviation entry at the current offset
       */
      parseAbbreviationEntry(content, currentOffset) match {
        // The left side already has the return type, so the error is passed through as it is.
        case error@(-\/(_)) =>
          /*
           * Parsing the entry failed; abort parsing
           */
          error

        // The table offset stays unchanged, so every abbreviation in one table is keyed by that
        // table's starting offset. Codes restart in each table; the (code, table offset) key keeps
        // them apart. Example: code 1 in a table at 0 and code 1 in a table at 31 map to (1, 0)
        // and (1, 31).
        case \/-((Left(abbreviation), newOffset)) =>
          /*
           * Parsing the entry succeeded, and we got an abbreviation;
           * store it in the dwarf structure and continue parsing from the new offset.
           */
          parseRec(
            dwarf.copy(abbreviations =
              dwarf.abbreviations + (DwarfAbbreviationId(abbreviation.code, abbreviationOffset) -> abbreviation)),
            content,
            currentOffset = newOffset,
            abbreviationOffset = abbreviationOffset)

        // The table just ended, so later abbreviations are keyed by the offset of the table that
        // starts at `newOffset`.
        case \/-((Right(newAbbreviationOffset), newOffset)) =>
          /*
           * Parsing the entry succeeded, but the abbreviation table is exhausted;
           * continue parsing from the new offset and with a new offset for the abbreviation table.
           */
          parseRec(
            dwarf,
            content,
            currentOffset = newOffset,
            abbreviationOffset = newAbbreviationOffset)
      }
    }
  }

  /**
   * Parses an abbreviation entry from the given offset of `content`.
   *
   * Notes that because an abbreviation section consists of multiple contiguous abbreviation tables each terminated by
   * a null entry, the first byte of the entry is used to discriminate between an actual abbreviation and the
   * end of the current abbreviation table.
   *
   * @param content the content of the abbreviation section
   * @param offset the offset in `content` the abbreviation entry is to be read from
   * @return either a parsing error or a tuple containing:
   *         - an [[scala.util.Either]], in position to the next underlying monad,
   *           for which [[scala.util.Left]] holds a newly parsed abbreviation and
   *           [[scala.util.Right]] holds the offset of the next abbreviation table
   *         - the offset to use to parse the subsequent entry
   */
  private def parseAbbreviationEntry(content: Vector[Byte],
                                     offset: Int)
    : Challenge[ParsingError, (Either[Abbreviation, Int], /* offset */ Int)] = {
    /*
     * Decode the code of the abbreviation, and call the result dispatcher
     */
    for {
      codeWithOffset <- readUnsignedLEB128(content, offset)
      (code, newOffset) = codeWithOffset
      // The offset just past the code is passed twice. For a code of 0 it becomes both the resume
      // offset and the offset of the next abbreviation table, since that table begins right after
      // the terminating null byte.
      result <- dispatchAbbreviationResult(code, newOffset, content, newOffset)
    } yield result
  }

  /**
   * Dispatch helper for [[parseAbbreviationEntry]].
   *
   * Because an abbreviation section consists of multiple contiguous abbreviation tables each terminated by
   * a null entry (i.e. starting with a null byte, or `0x0`), a code of 0 signifies the end of an abbreviation table
   * and should not be parsed as an abbreviation.
   *
   * @param code the code of the parsed abbreviation entry (cf. [[structures.Abbreviation.code]])
   * @param offset the offset `content` was read at
   * @param content the content of the abbreviation section
   * @param nextTableOffset the value returned as the offset of the next abbreviation table when `code` is null
   * @return either a parsing error or a tuple containing:
   *         - an [[scala.util.Either]], in position to the next underlying monad,
   *           for which [[scala.util.Left]] holds a newly parsed abbreviation and
   *           [[scala.util.Right]] holds the offset of the next abbreviation table
   *         - the offset to use to parse the subsequent entry
   */
  private def dispatchAbbreviationResult(
    code: Int,
    offset: Int,
    content: Vector[Byte],
    nextTableOffset: Int)
    : Challenge[ParsingError, (Either[Abbreviation, Int], /* offset */ Int)] = {
    // A code of 0 consumes only the code byte; there is no tag, children flag or attribute list
    // after it.
    code match {
      /*
       * The code is null; skip this byte because it conveys no actual information,
       * and return the offset for a new abbreviation table
      */
      case 0 => (Right(nextTableOffset), offset).asSuccess
      /*
       * The code is not null; parse the rest of the abbreviation
       */
      case _ =>
        for {
          result <- parseAbbreviation(content, offset, code)
        } yield (Left(result._1), result._2) // wrap the abbreviation in Left
     }
  }

  /**
   * Parses an abbreviation header from the given offset of `content`.
   *
   * @param content the content of the abbreviation section
   * @param offset the offset in `content` the abbreviation header is to be read from
   * @param abbreviationCode the code value of the parsed abbreviation
   * @return either a parsing error or a tuple containing
   *         - a newly parsed abbreviation
   *         - the offset to use to parse the following entry
   */
  private def parseAbbreviation(
    content: Vector[Byte],
    offset: Int,
    abbreviationCode: Int)
    : Challenge[ParsingError, (Abbreviation, /* offset */ Int)] = {
    for {
      tagWithOffset <- readUnsignedLEB128(content, offset)
      (tag, afterTagOffset) = tagWithOffset
      // The children byte is read before the tag is decoded, so truncated input reports an
      // incomplete section rather than an unknown tag.
      childrenWithOffset <- readByte(content, afterTagOffset).inContext
      (hasChildren, afterChildrenOffset) = childrenWithOffset
      identifiedTag <- (DwarfTag fromEncoding tag).inContext
      // Only a byte equal to 1 means the entry has children; any other value means it has none.
      identifiedHasChildren = hasChildren == 1
      attributesWithOffset <- parseAttributes(content, afterChildrenOffset, ListMap())
      (attributes, afterAttributesOffset) = attributesWithOffset
    } yield (Abbreviation(abbreviationCode, identifiedTag, identifiedHasChildren, attributes), afterAttributesOffset)
  }

  /**
   * Recursive helper to parse consecutive attributes inside an abbreviation's header.
   *
   * @param content the content of the abbreviation section
   * @param offset the offset in `content` the attribute's name and form are to be read from
   * @param attributes the attributes accumulator
   * @return either a parsing error or a tuple containing:
   *         - the map of the attributes parsed by the map
   *           (mapping [[structures.DwarfAttribute]] to [[structures.DwarfForm]])
   *         - the offset to use to parse the subsequent entry
   */
  @tailrec
  private def parseAttributes(content: Vector[Byte],
                              offset: Int,
                              attributes: ListMap[DwarfAttribute, DwarfForm])
    : Challenge[ParsingError, (ListMap[DwarfAttribute, DwarfForm], /* offset */ Int)] = {
    /*
     * Attempt to parse an attribute at the current offset
     */
    parseAttributeEntry(content, offset) match {
      case error@(-\/(_)) =>
        /*
         * Parsing the entry failed; abort parsing
         */
        error

      // The null mark is an attribute name of 0 followed by a form of 0, each one LEB128 byte;
      // `offset` is still the start of that entry, so +2 steps past both. Only the name is read,
      // so the form byte is never checked. Example: a mark at offset 20 makes the next
      // abbreviation start at 22.
      case \/-(None) =>
        /*
         * Attribute parsing returned the null mark, signifying it has reached the end of the attribute list;
         * return the accumulated attributes and offset + 2 (as the null mark is 2-bytes large).
         */
        (attributes, offset + 2).asSuccess

      // ListMap keeps the attributes in the order they were read, the same order in which their
      // values follow in each debug info entry.
      case \/-(Some((attribute, form, newOffset))) =>
        /*
         * Attribute parsing succeeded, and an attribute was parsed.
         * Recursively parse subsequent attributes from newOffset.
         */
        parseAttributes(content, newOffset, attributes + (attribute -> form))
    }
  }

  /**
   * Parses an attribute from the given offset of `content`
   *
   * Notes that because and attribute's list is terminated by a null mark (cf. [[parseAttributes]]),
   * the first byte of the entry is used to discriminate between an actual attribute and the end of the list.
   *
   * @param content the content of the debug_info section
   * @param offset the offset in `content` the attribute's name and form are to be read from
   * @return either a parsing error or a tuple containing:
   *         - an [[scala.Option]], in position to the next underlying monad,
   *           for which [[scala.Some]] holds a tuple containing the name and form of the parsed attribute
   *           and [[scala.None]] signifies the end of the attribute list (cf. [[parseAttributes]])
   *         - the offset to use to parse the subsequent entry
   */
  private def parseAttributeEntry(content: Vector[Byte],
                                  offset: Int)
    : Challenge[ParsingError, (Option[(DwarfAttribute, DwarfForm, /* offset */ Int)])] = {
    /*
     * Decode the name of the attribute, and call the result dispatcher
     */
    for {
      nameWithOffset <- readUnsignedLEB128(content, offset)
      (name, newOffset) = nameWithOffset
      // A name of 0 ends the list, so the form is not read here; parseAttributes skips it.
      result <- if (name == 0) {
        /*
         * If the name of the attribute is null, then do not attempt to parse the rest of the value.
         */
        (Option.empty[(DwarfAttribute, DwarfForm, /* offset */ Int)]).asSuccess
      } else {
        /*
         * The name is not null; parse the rest of the attribute,
         * and lift it into an Option to match the expected monad
         */
        parseAttribute(content, newOffset, name).map(Option(_))
      }
    } yield result
  }

  /**
   * Parses an attribute header from the given offset of `content`.
   *
   * @param content the content of the debug_info section
   * @param offset the offset in `content` the attribute's name and form are to be read from
   * @param attributeName the name value of the parsed abbreviation
   * @return either a parsing error or a tuple containing:
   *           - the tuple representing the newly parsed attribute's header
   *           (made of the [[structures.DwarfAttribute]] its [[structures.DwarfForm]])
   *           - the offset to use to parse the subsequent entry
   */
  private def parseAttribute(
    content: Vector[Byte],
    offset: Int,
    attributeName: Int)
    : Challenge[ParsingError, (DwarfAttribute, DwarfForm, /* offset */ Int)] = {
    for {
      formWithOffset <- readUnsignedLEB128(content, offset)
      (form, afterFormOffset) = formWithOffset
      // The form is read before the name and form are decoded, so truncated input is reported as
      // an incomplete section before any unknown encoding.
      identifiedAttribute <- (DwarfAttribute fromEncoding attributeName).inContext
      identifiedForm <- (DwarfForm fromEncoding form).inContext
    } yield (identifiedAttribute, identifiedForm, afterFormOffset)
  }
}
