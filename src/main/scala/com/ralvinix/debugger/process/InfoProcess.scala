/*
 * Reads typed attribute values out of a parsed debug-info entry (Info) and returns each as a
 * Challenge, whose left side carries a ProcessingError and whose right side carries the value.
 * Required getters fail with MissingAttributeError when the attribute is absent, while most
 * optional getters return None or a fixed default instead. Both kinds report
 * IncorrectValueTypeError when the attribute holds the wrong kind of value. Encoded enumerations
 * are decoded through fromEncoding, and a value that cannot be decoded becomes
 * InvalidAttributeValueError. The object holds no state, and each call reads only the given Info
 * and, for locations, the supplied location-list map.
 */
package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.debugger.process.structures.LocationInProgess
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, FileDeclaration, NoDeclarationAvailable}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

object InfoProcess {
  private [process] def getName: Info => Challenge[ProcessingError, String] = fetchStringValue(DW_AT_name, _)
  private [process] def getOptionalName: Info => Challenge[ProcessingError, Option[String]] = fetchOptionalStringValue(DW_AT_name, _)
  private [process] def getIntegerConstant: Info => Challenge[ProcessingError, Int] = fetchIntValue(DW_AT_const_value, _)
  // A fetch error passes through unchanged. When decoding fails, the error from fromEncoding is
  // dropped and replaced by InvalidAttributeValueError wrapping the raw integer, so the caller
  // sees the attribute and the Info instead.
  private [process] def getEncoding(info: Info): Challenge[ProcessingError, DwarfEncoding] = {
    fetchIntValue(DW_AT_encoding, info) match {
      case -\/(error) => -\/(error)
      case \/-(encoding) => DwarfEncoding.fromEncoding(encoding) match {
        case -\/(_) =>
          InvalidAttributeValueError(IntValue(encoding), DW_AT_encoding, info).asError
        case \/-(result) => result.asSuccess
      }
    }
  }
  // Despite the Optional name, this returns a plain DwarfEndianity: an absent attribute yields
  // DW_END_default rather than None.
  private [process] def getOptionalEndianity(info: Info): Challenge[ProcessingError, DwarfEndianity] = info.attributes.get(DW_AT_endianity) match {
    case Some(value@IntValue(encoding)) => DwarfEndianity.fromEncoding(encoding) match {
      case -\/(_) => InvalidAttributeValueError(value, DW_AT_endianity, info).asError
      case \/-(result) => result.asSuccess
    }
    case Some(value) => IncorrectValueTypeError(value, DW_AT_endianity, info).asError
    case None => DW_END_default.asSuccess
  }
  // DW_AT_bit_size wins over DW_AT_byte_size; for example, byte size 4 with no bit size gives 32.
  // A bit size of the wrong type is an error, with no fallback to byte size. If neither attribute
  // is present, the MissingAttributeError names DW_AT_byte_size.
  private [process] def getSizeInBits(info: Info): Challenge[ProcessingError, Int] = fetchOptionalIntValue(DW_AT_bit_size, info) match {
    case -\/(error) => -\/(error)
    case \/-(Some(bitSize)) => bitSize.asSuccess
    case \/-(None) => fetchIntValue(DW_AT_byte_size, info).map(_ * 8)
  }
  // Uses the same precedence and the same byte-to-bit scaling as getSizeInBits, but when both
  // attributes are absent the result is None rather than an error.
  private [process] def getOptionalSizeInBits(info: Info): Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_bit_size, info) match {
    case -\/(error) => -\/(error)
    case \/-(Some(bitSize)) => Some(bitSize).asSuccess
    case \/-(None) => fetchOptionalIntValue(DW_AT_byte_size, info).map(_.map(_ * 8))
  }
  private [process] def getOptionalOffsetInBits: Info => Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_bit_offset, _)
  private [process] def getOptionalTypeReference: Info => Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_type, _)
  private [process] def getOptionalAbstractOrigin: Info => Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_abstract_origin, _)
  private [process] def getTypeReference: Info => Challenge[ProcessingError, Int] = fetchIntValue(DW_AT_type, _)
  // An absent DW_AT_ordering defaults to RowMajorOrdering. An integer that ArrayOrdering cannot
  // decode is reported as InvalidAttributeValueError carrying the original value.
  private [process] def getOptionalOrdering(info: Info): Challenge[ProcessingError, ArrayOrdering] = info.attributes.get(DW_AT_ordering) match {
    case Some(value@IntValue(encoding)) => ArrayOrdering.fromEncoding(encoding) match {
      case -\/(_) => InvalidAttributeValueError(value, DW_AT_ordering, info).asError
      case \/-(result) => result.asSuccess
    }
    case Some(value) => IncorrectValueTypeError(value, DW_AT_ordering, info).asError
    case None => RowMajorOrdering.asSuccess
  }
  // The result is always in bits. DW_AT_bit_stride is used as is, and DW_AT_byte_stride is
  // multiplied by 8, so a byte stride of 2 gives 16. A bit stride of the wrong type fails at once,
  // without looking at the byte stride.
  private [process] def getOptionalStride(info: Info): Challenge[ProcessingError, Option[Int]] = info.attributes.get(DW_AT_bit_stride) match {
    case Some(IntValue(strideBitSize)) => Some(strideBitSize).asSuccess
    case Some(value) => IncorrectValueTypeError(value, DW_AT_bit_stride, info).asError
    case None => info.attributes.get(DW_AT_byte_stride) match {
      case Some(IntValue(strideByteSize)) => Some(strideByteSize * 8).asSuccess
      case Some(value) => IncorrectValueTypeError(value, DW_AT_byte_stride, info).asError
      case None => None.asSuccess
    }
  }
  // True only for an integer value. Any other value type counts as false here, while
  // getSpecificationRef would report the same attribute as IncorrectValueTypeError.
  private [process] def isSpecification(info: Info): Boolean = info.attributes.get(DW_AT_specification) match {
    case Some(_: IntValue) => true
    case Some(_) => false
    case None => false
  }
  private [process] def getSpecificationRef: Info => Challenge[ProcessingError, Int] = fetchIntValue(DW_AT_specification, _)
  private [process] def getOptionalSpecificationRef: Info => Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_specification, _)
  private [process] def getMemberLocation: Info => Challenge[ProcessingError, Int] = fetchIntValue(DW_AT_data_member_location, _)
  private [process] def getOptionalCount: Info => Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_count, _)
  private [process] def isDeclaration: Info => Boolean = checkFlag(DW_AT_declaration, _)
  private [process] def isPrototyped: Info => Boolean = checkFlag(DW_AT_prototyped, _)
  private [process] def isExternal: Info => Boolean = checkFlag(DW_AT_external, _)
  private [process] def isVariableParameter: Info => Boolean = checkFlag(DW_AT_variable_parameter, _)
  private [process] def isOptional: Info => Boolean = checkFlag(DW_AT_is_optional, _)

  /**
   * A flag is set only when it holds an integer exactly equal to 1. Zero, other integers,
   * non-integer values and absence all give false, and this method never fails.
   */
  private def checkFlag(flagAttribute: DwarfAttribute, info: Info): Boolean = info.attributes.get(flagAttribute) match {
    case Some(flag: IntValue) => flag.value == 1
    case Some(_) => false
    case None => false
  }

  /**
   * Required lookup: absence becomes MissingAttributeError, and a non-string value becomes
   * IncorrectValueTypeError.
   */
  private def fetchStringValue(attribute: DwarfAttribute, info: Info): Challenge[ProcessingError, String] = {
    info.attributes.get(attribute) match {
      case Some(value: StringValue) => value.value.asSuccess
      case Some(value) => IncorrectValueTypeError(value, attribute, info).asError
      case None => MissingAttributeError(attribute, info).asError
    }
  }

  /**
   * Absence succeeds with None, but a present value of the wrong type is still an error.
   */
  private def fetchOptionalStringValue(attribute: DwarfAttribute, info: Info): Challenge[ProcessingError, Option[String]] = {
    info.attributes.get(attribute) match {
      case Some(value: StringValue) => Some(value.value).asSuccess
      case Some(value) => IncorrectValueTypeError(value, attribute, info).asError
      case None => None.asSuccess
    }
  }

  /**
   * The integer counterpart of fetchStringValue, with the same three outcomes.
   */
  private def fetchIntValue(attribute: DwarfAttribute, info: Info): Challenge[ProcessingError, Int] = {
    info.attributes.get(attribute) match {
      case Some(value: IntValue) => value.value.asSuccess
      case Some(value) => IncorrectValueTypeError(value, attribute, info).asError
      case None => MissingAttributeError(attribute, info).asError
    }
  }

  /**
   * Shared by most optional integer getters: None only when the attribute is absent.
   */
  private def fetchOptionalIntValue(attribute: DwarfAttribute, info: Info): Challenge[ProcessingError, Option[Int]] = {
    info.attributes.get(attribute) match {
      case Some(value: IntValue) => Some(value.value).asSuccess
      case Some(value) => IncorrectValueTypeError(value, attribute, info).asError
      case None => None.asSuccess
    }
  }

  // A block value is decoded inline as a location expression. An integer value is treated as an
  // offset into the location lists, and only the outer map's key 0 is consulted. An offset with no
  // list under that key becomes InvalidAttributeValueError, and any other value type becomes
  // IncorrectValueTypeError.
  private [process] def getOptionalLocation(info: Info, locationLists: Map[Int, Map[Int, LocationListInProgress]]): Challenge[ProcessingError, Option[LocationInProgess]] = info.attributes.get(DW_AT_location) match {
    case Some(locationValue: BlockValue) => LocationInProgess.fromEncoding(locationValue.value).map(Option(_))
    case Some(value@IntValue(locationListOffset)) =>
      locationLists.get(0).flatMap(_.get(locationListOffset)) match {
        case Some(locationList) => LocationInProgess.fromLocationList(locationList).map(Option(_))
        case None => InvalidAttributeValueError(value, DW_AT_location, info).asError
      }
    case Some(value: InfoValue) => IncorrectValueTypeError(value, DW_AT_location, info).asError
    case None => None.asSuccess
  }

  // Accepts a constant of any value type and never fails, unlike getIntegerConstant, which
  // requires an integer.
  private [process] def getOptionalConstValue(info: Info): Challenge[ProcessingError, Option[InfoValue]] = info.attributes.get(DW_AT_const_value) match {
    case Some(constValue) => Some(constValue).asSuccess
    case None => None.asSuccess
  }

  // Written out inline, but behaves like fetchOptionalIntValue for DW_AT_start_scope.
  private [process] def getOptionalScope(info: Info): Challenge[ProcessingError, Option[Int]] = info.attributes.get(DW_AT_start_scope) match {
    case Some(IntValue(offset)) => Some(offset).asSuccess
    case Some(value) => IncorrectValueTypeError(value, DW_AT_start_scope, info).asError
    case None => None.asSuccess
  }
  // Low and high PC are read independently, and neither getter looks at the other attribute.
  private [process] def getOptionalLowPC(info: Info): Challenge[ProcessingError, Option[Int]] = info.attributes.get(DW_AT_low_pc) match {
    case Some(IntValue(lowPC)) => Some(lowPC).asSuccess
    case Some(value) => IncorrectValueTypeError(value, DW_AT_low_pc, info).asError
    case None => None.asSuccess
  }
  private [process] def getOptionalHighPC(info: Info): Challenge[ProcessingError, Option[Int]] = info.attributes.get(DW_AT_high_pc) match {
    case Some(IntValue(highPC)) => Some(highPC).asSuccess
    case Some(value) => IncorrectValueTypeError(value, DW_AT_high_pc, info).asError
    case None => None.asSuccess
  }
  private [process] def getOptionalRanges(info: Info): Challenge[ProcessingError, Option[Int]] = fetchOptionalIntValue(DW_AT_ranges, info)

  // Both are required lookups, so an entry without a statement list or compilation directory fails
  // with MissingAttributeError.
  private [process] def getStmtList(info: Info): Challenge[ProcessingError, Int] = fetchIntValue(DW_AT_stmt_list, info)
  private [process] def getCompDir(info: Info): Challenge[ProcessingError, String] = fetchStringValue(DW_AT_comp_dir, info)

  private [process] def getDeclaration(info: Info): Challenge[ProcessingError, Declaration] = {
    fetchOptionalIntValue(DW_AT_decl_file, info) match {
      case -\/(error) => -\/(error)
      case \/-(None) => NoDeclarationAvailable.asSuccess
      case \/-(Some(declFile)) =>
        fetchIntValue(DW_AT_decl_line, info).map(declLine =>
          FileDeclaration(declFile, declLine)
        )
    }
  }

}
