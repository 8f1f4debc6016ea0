/*
 * Decodes a debug-info byte vector, made of one or more compilation units laid end to end, into
 * Info entries added to a Dwarf value. Units are walked in turn: an 11-byte header gives the unit
 * length, the abbreviation table offset and the address size. Entries are then read one by one,
 * each starting with an abbreviation code whose abbreviation lists the attributes to decode and
 * their forms. A stack of parent codes is threaded through the entries so that each Info records
 * its father, and null bytes after an entry pop that stack. Every step returns a Challenge, so the
 * first failed read stops the whole parse and its error is returned instead of a Dwarf.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities.{readByte, readInt, readLong, readShort, readSignedLEB128, readUnsignedLEB128}
import com.ralvinix.debugger.parser.structures._

import scala.annotation.tailrec

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

/**
 * The only entry point is parse; every other member is private and reached from it, passing byte
 * offsets into the same content vector along with the Dwarf being built.
 */
object InfoSectionParser extends SectionParser {

  /**
   * Fields of a unit header as parseHeader reads them; sectionLength is the raw length field,
   * which counts the bytes after itself, and pointerLength is the width used for DW_FORM_addr
   * values.
   */
  private case class Header(sectionLength: Int, version: Int, abbreviationOffset: Int, pointerLength: Int)

  /**
   * Lets a ReadError-typed read be written as read(...).inContext, turning its failure into
   * IncompleteInfoSectionError; the original error is dropped, so reads wrapped this way all
   * report the same error.
   */
  implicit private class ContextualReadResult[E <: ReadError, S](r: Challenge[E, S]) {
    def inContext: Challenge[IncompleteInfoSectionError, S] =
      r.leftMap(_ => new IncompleteInfoSectionError())
  }

  /**
   * Starts at offset 0 with an empty file id map; the Dwarf passed in keeps its abbreviations,
   * strings and earlier entries, and the result holds them plus the entries decoded here.
   */
  override private[parser] def parse(dwarf: Dwarf, content: Vector[Byte]): Challenge[ParsingError, Dwarf] = {
    parseRec(dwarf, content, 0, LocalToGlobalFileIdMap.empty)
  }

  /**
   * Parses one unit per call and continues from the offset parseSection returns, until that offset
   * reaches or passes the end of content; an empty vector returns the Dwarf unchanged. Later units
   * are handed the result of clear on the map, not the map as the previous unit left it.
   */
  @tailrec
  private def parseRec(dwarf: Dwarf, content: Vector[Byte], contentOffset: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap): Challenge[ParsingError, Dwarf] = {
    if (contentOffset >= content.length)
      dwarf.asSuccess
    else
      parseSection(dwarf, content, contentOffset, localToGlobalFileIdMap) match {
        // A failed unit ends the walk, and the units merged before it are discarded along with the
        // partly built Dwarf, since only the error is returned.
        case error @ -\/(_) => error
        case \/-((nextDwarf, nextContentOffset)) =>
          parseRec(nextDwarf, content, nextContentOffset, localToGlobalFileIdMap.clear)
      }
  }

  private def parseSection(dwarf: Dwarf, content: Vector[Byte], contentOffset: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap): Challenge[ParsingError, (Dwarf, Int)] = {
    for {
      bundle <- parseHeader(content, contentOffset)
      (header, afterHeaderOffset) = bundle
      // The 11 header bytes are length 4, version 2, abbreviation offset 4 and address size 1, and
      // the length counts everything after its own 4 bytes, so this is the offset of the unit's
      // last byte. Example: a unit at 0 with length 20 has afterHeaderOffset 11 and ends at 11 +
      // 20 - 8 = 23, 24 bytes in all.
      lastSectionOffset = afterHeaderOffset + header.sectionLength - 11 + 3 // -11 because of header length
      // Entries start with an empty map and fathers stack and take codes from
      // dwarf.currentInfoCode upward, so this unit's entries come back on their own in info._1.
      infoAndNewContentOffset <- parseInfoEntries(
        dwarf,
        content,
        InfoOffset(base = afterHeaderOffset, offset = 0),
        header,
        dwarf.strings,
        Seq(),
        Map(),
        dwarf.currentInfoCode,
        localToGlobalFileIdMap,
        lastSectionOffset
      )
      (info, newContentOffset) = infoAndNewContentOffset
      // The next free code is the total entry count plus one: with 10 earlier entries and 5 new
      // ones it becomes 16. The unit number is bumped so that entries of the next unit carry the
      // next sectionNo.
      result = dwarf.copy(info = dwarf.info ++ info._1, currentInfoCode = dwarf.info.size + info._1.size + 1, currentInfoSection = dwarf.currentInfoSection + 1)
    } yield
      (result, newContentOffset.toAbsoluteFromBeginningOfInfoSection)
  }

  /**
   * Reads the four fields in order, each from the offset the previous read ended at, and returns
   * the offset just past them, 11 bytes after currentOffset; any short read becomes
   * IncompleteInfoSectionError.
   */
  private def parseHeader(content: Vector[Byte], currentOffset: Int): Challenge[ParsingError, (Header, Int)] = {
    for {
      headerFirstPart <- readInt(content, currentOffset).inContext
      (length, afterLengthOffset) = headerFirstPart
      headerSecondPart <- readShort(content, afterLengthOffset).inContext
      (version, afterVersionOffset) = headerSecondPart
      headerThirdPart <- readInt(content, afterVersionOffset).inContext
      (abbrevOffset, afterAbbrevOffset) = headerThirdPart
      headerFourthPart <- readByte(content, afterAbbrevOffset).inContext
      (addressSize, afterAddressOffset) = headerFourthPart
    } yield (Header(sectionLength = length, version = version, abbreviationOffset = abbrevOffset, pointerLength = addressSize), afterAddressOffset)
  }

  /**
   * Reads entries until the absolute offset reaches the unit's last byte, which is then never read
   * as an entry. Each decoded entry is stored under currentCode, the code goes up by one, and the
   * fathers stack returned with that entry replaces the old one.
   */
  @tailrec
  private def parseInfoEntries(dwarf: Dwarf, content: Vector[Byte], currentInfoOffset: InfoOffset, sectionHeader: Header, strings: Map[Int, String], fathers: Seq[Int], info: Map[Int, Info], currentCode: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap, lastSectionOffset: Int): Challenge[ParsingError, ((Map[Int, Info], Seq[Int]), InfoOffset)] = {
    if (currentInfoOffset.toAbsoluteFromBeginningOfInfoSection >= lastSectionOffset)
      ((info, fathers), currentInfoOffset).asSuccess
    else {
      parseInfoEntry(
        dwarf,
        content,
        currentInfoOffset,
        sectionHeader,
        fathers,
        strings,
        currentCode,
        localToGlobalFileIdMap,
        lastSectionOffset
      ) match {
        case error @ -\/(_) => error
        case \/-((Some(newInfo), _)) =>
          // The next entry starts where updateFathers stopped; that absolute offset is stored as a
          // distance from the unit's base.
          parseInfoEntries(
            dwarf,
            content,
            InfoOffset(base = currentInfoOffset.base, offset = newInfo._2 - currentInfoOffset.base),
            sectionHeader,
            strings,
            newInfo._3,
            info + (currentCode -> newInfo._1),
            currentCode + 1,
            localToGlobalFileIdMap,
            lastSectionOffset
          )
        // No abbreviation matched the code, so the unit stops here and this offset becomes the
        // next unit's start; for a one-byte code, newContentOffset - 1 is that code's own byte.
        case \/-((None, newContentOffset)) =>
          ((info, fathers), InfoOffset(base = newContentOffset - 1, offset = 0)).asSuccess
      }
    }
  }

  /**
   * Reads the entry's code as unsigned LEB128 at its absolute offset and looks it up together with
   * the unit's abbreviation offset, so equal codes from different abbreviation tables stay apart.
   * A code with no abbreviation gives None with the offset after the code.
   */
  private def parseInfoEntry(dwarf: Dwarf, content: Vector[Byte], currentInfoOffset: InfoOffset, sectionHeader: Header, fathers: Seq[Int], strings: Map[Int, String], currentCode: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap, lastSectionOffset: Int): Challenge[ParsingError, (Option[(Info, Int, Seq[Int])], Int)] = {
    if (currentInfoOffset.toAbsoluteFromBeginningOfInfoSection > lastSectionOffset)
      (None, lastSectionOffset - 1).asSuccess
    else
      for {
        readResult <- readUnsignedLEB128(content, currentInfoOffset.toAbsoluteFromBeginningOfInfoSection).inContext
        (code, afterCodeOffset) = readResult
        result <- dwarf.abbreviations.get(DwarfAbbreviationId(code, sectionHeader.abbreviationOffset)) match {
          case Some(abbreviation) =>
            parseOneInfoUsingAbbreviation(
              abbreviation,
              dwarf,
              content,
              afterCodeOffset,
              currentInfoOffset,
              sectionHeader,
              fathers,
              strings,
              currentCode,
              localToGlobalFileIdMap,
              lastSectionOffset
            )
          case None =>
            (None, afterCodeOffset).asSuccess
        }
      } yield result
  }

  /**
   * Wraps the decoded triple of entry, next offset and fathers in Some; the second element stays
   * at the offset after the code, and parseInfoEntries takes the next offset from the triple
   * instead.
   */
  private def parseOneInfoUsingAbbreviation(abbreviation: Abbreviation, dwarf: Dwarf, content: Vector[Byte], contentOffset: Int, currentInfoOffset: InfoOffset, sectionHeader: Header, fathers: Seq[Int], strings: Map[Int, String], currentCode: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap, lastSectionOffset: Int): Challenge[ParsingError, (Option[(Info, Int, Seq[Int])], Int)] = {
    parseInfo(
      content,
      contentOffset,
      currentInfoOffset,
      dwarf.currentInfoSection,
      abbreviation,
      sectionHeader,
      fathers,
      strings,
      currentCode,
      localToGlobalFileIdMap,
      lastSectionOffset
    ) match {
      case error @ -\/(_) => error
      case \/-(x) => (Option(x), contentOffset).asSuccess
    }
  }

  private def parseInfo(content: Vector[Byte], currentOffset: Int, currentInfoOffset: InfoOffset, infoSectionNo: Int, abbreviation: Abbreviation, sectionHeader: Header, fathers: Seq[Int], strings: Map[Int, String], currentCode: Int, localToGlobalFileIdMap: LocalToGlobalFileIdMap, lastSectionOffset: Int): Challenge[ParsingError, (Info, Int, Seq[Int])] = {
    // The entry's offset is where its code was read, and its father is the innermost open parent
    // at the head of the stack, or None at top level.
    val initial: Challenge[ParsingError, (Info, Int)] = (Info(code = currentCode, abbrevCode = DwarfAbbreviationId(abbreviation.code, sectionHeader.abbreviationOffset), offset = currentInfoOffset, sectionNo = infoSectionNo, father = fathers.headOption, attributes = Map()), currentOffset).asSuccess

    // Attributes are decoded in the order the abbreviation lists them, each from the offset the
    // previous one ended at; once one fails, later steps only pass the error on. A repeated
    // attribute overwrites the earlier value in the map.
    val bundled = abbreviation.attributes.foldLeft(initial) {
      case (bundledInfo, (attribute, form)) =>
        for {
          bundle <- bundledInfo
          (info, offset) = bundle
          valueWithOffset <- parseAttribute(content, attribute, form, offset, sectionHeader.pointerLength, strings)
          (value, afterAttributeOffset) = valueWithOffset
          updatedValue = updateIfFileDeclaration(attribute, value, localToGlobalFileIdMap)
        } yield (info.copy(attributes = info.attributes + (attribute -> updatedValue)), afterAttributeOffset)
    }

    bundled match {
      case -\/(error) => error.asError
      case \/-((info, offset)) =>
        // Children follow their parent immediately, so the parent's code is pushed and becomes the
        // father of the next entries. Any entry may be followed by null bytes, each closing one open
        // children list (a parent's own, when it is empty) and popping one father.
        val openFathers = if (abbreviation.hasChildren) currentCode +: fathers else fathers
        // Example: with fathers Seq(3), an entry coded 7 with children makes Seq(7, 3); its
        // childless child followed by two null bytes then pops 7 and 3, leaving Seq().
        updateFathers(content, offset, openFathers, lastSectionOffset) match {
          case -\/(error) => error.asError
          case \/-((updatedOffset, updatedFathers)) => (info, updatedOffset, updatedFathers).asSuccess
        }
    }
  }

  @tailrec
  private def updateFathers(content: Vector[Byte], currentOffset: Int, fathers: Seq[Int], lastSectionOffset: Int): Challenge[ParsingError, (Int, Seq[Int])] = {
    // At the unit's last byte, nothing is popped and the byte is skipped; past it (a childless last
    // entry with no null byte after it), nothing is read. Either way the returned offset is where
    // the next unit starts.
    if (currentOffset >= lastSectionOffset)
      (lastSectionOffset + 1, fathers).asSuccess
    else
      readByte(content, currentOffset) match {
        // A section that ends inside the unit is incomplete.
        case -\/(_) => new IncompleteInfoSectionError().asError
        case \/-((byte, offset)) =>
          byte match {
            // a null byte closes the children list of the current father, or is padding when none
            // is open
            case 0 => updateFathers(content, offset, fathers.drop(1), lastSectionOffset)
            // A non-null byte is the next entry's code, so the offset before it is returned and
            // the byte is left for parseInfoEntries to read.
            case _ => (currentOffset, fathers).asSuccess
          }
      }
  }

  /**
   * Decodes one value in the encoding its form names and returns it with the offset just past it;
   * values read from up to 4 bytes or as LEB128 become IntValue, 8-byte ones LongValue.
   */
  @tailrec
  private def parseAttribute(content: Vector[Byte], attribute: DwarfAttribute, form: DwarfForm, currentOffset: Int, addressSize: Int, strings: Map[Int, String]): Challenge[ParsingError, (InfoValue, Int)] = {
    form match {
      case DW_FORM_addr =>
        // The width comes from the unit header: 2- and 4-byte addresses become IntValue, 8-byte
        // ones LongValue, and any other width fails with InvalidAddressSize.
        addressSize match {
          case 2 => parseIntValue(content, currentOffset, (c, o) => readShort(c, o).inContext)
          case 4 => parseIntValue(content, currentOffset, (c, o) => readInt(c, o).inContext)
          case 8 => parseLongValue(content, currentOffset, (c, o) => readLong(c, o).inContext)
          case size => InvalidAddressSize(size).asError
        }
      case DW_FORM_block | DW_FORM_exprloc =>
        // The size is unsigned LEB128, read without inContext, so a failed size read keeps its own
        // error rather than becoming IncompleteInfoSectionError.
        parseBlockValue(content, currentOffset, readUnsignedLEB128)
      case DW_FORM_block1 =>
        parseBlockValue(content, currentOffset, (c, o) => readByte(c, o).inContext)
      case DW_FORM_block2 =>
        parseBlockValue(content, currentOffset, (c, o) => readShort(c, o).inContext)
      case DW_FORM_block4 =>
        parseBlockValue(content, currentOffset, (c, o) => readInt(c, o).inContext)
      case DW_FORM_data1 | DW_FORM_ref1 | DW_FORM_flag =>
        parseIntValue(content, currentOffset, (c, o) => readByte(c, o).inContext)
      case DW_FORM_data2 | DW_FORM_ref2 =>
        parseIntValue(content, currentOffset, (c, o) => readShort(c, o).inContext)
      // Since DWARF 3, DW_FORM_ref_addr is a section offset, 4 bytes whatever the address size.
      case DW_FORM_data4 | DW_FORM_ref4 | DW_FORM_ref_addr | DW_FORM_sec_offset =>
        parseIntValue(content, currentOffset, (c, o) => readInt(c, o).inContext)
      case DW_FORM_data8 | DW_FORM_ref8 | DW_FORM_ref_sig8 =>
        parseLongValue(content, currentOffset, (c, o) => readLong(c, o).inContext)
      case DW_FORM_udata | DW_FORM_ref_udata =>
        parseIntValue(content, currentOffset, readUnsignedLEB128)
      // The signed decoder is used here so that negative constants keep their sign.
      case DW_FORM_sdata =>
        parseIntValue(content, currentOffset, readSignedLEB128)
      case DW_FORM_string =>
        parseStringValue(content, currentOffset, new StringBuilder())
      // The 4-byte value is an offset into the string section, resolved against the strings map
      // rather than read from content.
      case DW_FORM_strp =>
        for {
          stringOffsetWithOffset <- readInt(content, currentOffset).inContext
          (stringOffset, afterOffsetOffset) = stringOffsetWithOffset
          // The strings map is keyed by start offset. A linker shares tails between strings, so an
          // offset inside a string yields the rest of it; an offset outside every string fails.
          string <- strings.get(stringOffset).orElse(strings.collectFirst {
            // The distance is counted in bytes of getBytes, not chars. Example: with 10 mapped to
            // a 9-byte string, offset 15 gives 15 - 10 = 5, and the value is that string minus its
            // first 5 bytes.
            case (start, s) if start < stringOffset && stringOffset - start <= s.getBytes.length =>
              new String(s.getBytes.drop(stringOffset - start))
          }).asChallenge(InvalidData("no string starts at offset " + stringOffset))
        } yield (StringValue(string), afterOffsetOffset)
      // Presence alone means true, so 1 is returned and no bytes are consumed.
      case DW_FORM_flag_present =>
        (IntValue(1), currentOffset).asSuccess
      // The real form is stored inline as unsigned LEB128 before the value; it is decoded and this
      // method is called again from just past it, an unknown encoding failing with
      // InvalidDwarfFormError.
      case DW_FORM_indirect =>
        (for {
          formWithOffset <- readUnsignedLEB128(content, currentOffset)
          (formInt, afterFormOffset) = formWithOffset
          f <- DwarfForm.fromEncoding(formInt).leftMap(s => InvalidDwarfFormError(s.found))
        } yield (f, afterFormOffset)) match {
          case error @ -\/(_) => error
          case \/-((f, offset)) => parseAttribute(content, attribute, f, offset, addressSize, strings)
        }
    }
  }

  /**
   * Reads the length with parseSize, then takes that many bytes after it. Example: a block1 at
   * offset 100 with size byte 3 covers bytes 101 to 103 and returns offset 104.
   */
  private def parseBlockValue(content: Vector[Byte], currentOffset: Int, parseSize: (Vector[Byte], Int) => Challenge[ParsingError, (Int, Int)]): Challenge[ParsingError, (BlockValue, Int)] = {
    for {
      sizeWithOffset <- parseSize(content, currentOffset)
      (size, afterSizeOffset) = sizeWithOffset
      block = content.slice(afterSizeOffset, afterSizeOffset + size)
    } yield (BlockValue(block), afterSizeOffset + size)
  }

  /**
   * Runs the reader parseAttribute chose for the form and wraps its number as IntValue with the
   * offset the reader ended at.
   */
  private def parseIntValue(content: Vector[Byte], currentOffset: Int, parseValue: (Vector[Byte], Int) => Challenge[ParsingError, (Int, Int)]): Challenge[ParsingError, (IntValue, Int)] = {
    for {
      valueWithOffset <- parseValue(content, currentOffset)
      (value, afterValueOffset) = valueWithOffset
    } yield (IntValue(value), afterValueOffset)
  }

  /**
   * Works like parseIntValue for 8-byte readers, wrapping the number as LongValue.
   */
  private def parseLongValue(content: Vector[Byte], currentOffset: Int, parseValue: (Vector[Byte], Int) => Challenge[ParsingError, (Long, Int)]): Challenge[ParsingError, (LongValue, Int)] = {
    for {
      valueWithOffset <- parseValue(content, currentOffset)
      (value, afterValueOffset) = valueWithOffset
    } yield (LongValue(value), afterValueOffset)
  }

  /**
   * Appends one char per byte up to a zero byte; the returned offset is past that zero, and
   * running off the end of content first gives IncompleteInfoSectionError.
   */
  @tailrec
  private def parseStringValue(content: Vector[Byte], currentOffset: Int, stringBuilder: StringBuilder): Challenge[ParsingError, (StringValue, Int)] = {
    readByte(content, currentOffset) match {
      case -\/(_) => new IncompleteInfoSectionError().asError
      case \/-(byteWithOffset) =>
        val (byte, offsetAfterRead) = byteWithOffset
        byte match {
          case 0 => (StringValue(stringBuilder.toString()), offsetAfterRead).asSuccess
          case _ => parseStringValue(content, offsetAfterRead, stringBuilder.append(byte.toChar))
        }
    }
  }

  /**
   * Only DW_AT_decl_file values change: the file number is replaced by the id getOrCreateFileIdFor
   * returns for it from localToGlobalFileIdMap, and other attributes pass through as read.
   */
  private def updateIfFileDeclaration(attribute: DwarfAttribute, value: InfoValue, localToGlobalFileIdMap: LocalToGlobalFileIdMap): InfoValue = {
    if (attribute == DW_AT_decl_file) {
      val intValue = value match {
        case IntValue(i) => i
        case _ => ???
      }

      val mappedValue = localToGlobalFileIdMap.getOrCreateFileIdFor(intValue)
      IntValue(mappedValue)
    }
    else
      value
  }
}
