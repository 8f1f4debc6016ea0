/*
 * Parses a public-names or public-types section into a map from DIE offset to name and merges it
 * into a Dwarf value. parse reads the leading length, then parsePublicSection reads the header and
 * hands off to the pair loop. Each pair is a DIE offset followed by a zero-terminated name, built
 * byte by byte in parsePair. Every reader returns a value with the offset after it, which is
 * threaded into the next read. Any failed read becomes IncompletePublicSectionError. The two
 * objects differ only in which Dwarf field receives the pairs.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.debugger.parser.ParserUtilities._
import com.ralvinix.debugger.parser.structures._
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

/**
 * Merges the pairs into publicNames; for a DIE offset already present, the newly parsed name wins
 * because it is on the right of ++.
 */
object PublicNameSectionParser extends PublicSectionParser {
  override protected val update: (Dwarf, Map[Int, String]) => Dwarf =
    (d, p) => d.copy(publicNames = d.publicNames ++ p)
}

/**
 * Same merge as the names parser, but into publicTypes.
 */
object PublicTypeSectionParser extends PublicSectionParser {
  override protected val update: (Dwarf, Map[Int, String]) => Dwarf =
    (d, p) => d.copy(publicTypes = d.publicTypes ++ p)
}

trait PublicSectionParser extends SectionParser {

  /**
   * Chooses which Dwarf field the parsed map is added to; the shared parsing code calls it once,
   * after all pairs are read.
   */
  protected def update: (Dwarf, Map[Int, String]) => Dwarf

  override private[parser] def parse(dwarf: Dwarf,
                                     content: Vector[Byte]): Challenge[ParsingError, Dwarf] =
    for {
      // The length is only compared with zero; it does not bound how far the pair loop reads.
      lengthWithOffset <- readInt(content, 0).leftMap(_ => IncompletePublicSectionError())
      (length, afterLengthOffset) = lengthWithOffset
      // A zero length means the section holds nothing to parse
      result <- if (length == 0) (dwarf, afterLengthOffset).asSuccess
      else parsePublicSection(dwarf, content, afterLengthOffset, update)
    } yield result._1

  private def parsePublicSection(dwarf: Dwarf,
                                 content: Vector[Byte],
                                 currentOffset: Int,
                                 update: (Dwarf, Map[Int, String]) => Dwarf): Challenge[ParsingError, (Dwarf, Int)] =
    for {
      // Version, unit offset and unit length are read in sequence, so the pairs start at the
      // offset returned by the last read.
      versionWithOffset <- readShort(content, currentOffset).leftMap(_ => IncompletePublicSectionError())
      (version, afterVersionOffset) = versionWithOffset
      cuOffsetWithOffset <- readInt(content, afterVersionOffset).leftMap(_ => IncompletePublicSectionError())
      (compilationUnitOffset, afterOffsetOffset) = cuOffsetWithOffset
      cuLengthWithOffset <- readInt(content, afterOffsetOffset).leftMap(_ => IncompletePublicSectionError())
      (compilationUnitLength, afterLengthOffset) = cuLengthWithOffset
      pairsWithOffset <- parsePublicSectionPairs(content, afterLengthOffset, Map())
      (pairs, afterPairOffset) = pairsWithOffset
    } yield (update(dwarf, pairs), afterPairOffset)

  @scala.annotation.tailrec
  private def parsePublicSectionPairs(content: Vector[Byte],
                                      currentOffset: Int,
                                      pairs: Map[Int, String]): Challenge[ParsingError, (Map[Int, String], Int)] =
    // Accumulates pairs until the zero terminator; an error from any pair stops the loop and
    // discards the pairs collected so far.
    parsePublicSectionPair(content, currentOffset) match {
      case error @ -\/(_) => error
      case \/-(Some((pairOffset, name, afterPairOffset))) =>
        // A repeated DIE offset replaces the earlier name in the map.
        parsePublicSectionPairs(content, afterPairOffset, pairs + (pairOffset -> name))
      case \/-(None) => (pairs, currentOffset + 1) asSuccess
    }

  // A zero DIE offset terminates the list of pairs
  private def parsePublicSectionPair(content: Vector[Byte],
                                     currentOffset: Int): Challenge[ParsingError, Option[(Int, String, Int)]] =
    for {
      dieWithOffset <- readInt(content, currentOffset).leftMap(_ => IncompletePublicSectionError())
      (dieOffset, afterOffsetOffset) = dieWithOffset
      // For a non-zero offset such as 42 followed by the bytes 'm','a','i','n',0, this yields
      // Some((42, "main", offset after the 0)).
      pair <- if (dieOffset == 0) None.asSuccess
      else parsePair(content, afterOffsetOffset, dieOffset, new StringBuilder()).map(Option(_))
    } yield pair

  @scala.annotation.tailrec
  private def parsePair(content: Vector[Byte],
                        currentOffset: Int,
                        pairOffset: Int,
                        nameBuilder: StringBuilder): Challenge[ParsingError, (Int, String, Int)] =
    readByte(content, currentOffset) match {
      case -\/(_) => IncompletePublicSectionError().asError
      // The zero byte ends the name and is consumed; it is not appended to the builder.
      case \/-((0, afterReadOffset)) => (pairOffset, nameBuilder.toString(), afterReadOffset).asSuccess
      case \/-((i, afterReadOffset)) =>
        // Each non-zero byte is appended as one char, so the name is read one byte per character.
        parsePair(content, afterReadOffset, pairOffset, nameBuilder.append(i.toChar))
    }
}
