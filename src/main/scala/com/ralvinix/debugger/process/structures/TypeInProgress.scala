/*
 * Holds partly built type descriptions as immutable case classes under one sealed trait, so
 * matches on TypeInProgress are checked against exactly the cases declared here. Every variant
 * carries an InfoCode and a Declaration. Links to other types are kept as OffsetReference values
 * rather than object references, so a referenced type does not have to be built first. Child
 * entries such as members, enumerators and subranges point back to their parent through
 * fatherCode.
 */
package com.ralvinix.debugger.process.structures

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, InfoCode, NoDeclarationAvailable}

/**
 * Sealed, so every variant must be declared in this file; code and declaration are the only
 * members all variants share.
 */
sealed trait TypeInProgress {
  def code: InfoCode
  def declaration: Declaration
}

case class BaseTypeInProgress(code: InfoCode, declaration: Declaration, name: String, encoding: DwarfEncoding,
                              endianity: DwarfEndianity, size: Int)
  extends TypeInProgress

/**
 * namedType is optional, so an alias can be recorded before, or without, a target reference.
 */
case class TypedefTypeInProgress(code: InfoCode, declaration: Declaration, name: String,
                                 namedType: Option[OffsetReference])
  extends TypeInProgress

/**
 * elementSize and size are optional because an array may be recorded without known bounds.
 */
case class ArrayTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String],
                               ordering: ArrayOrdering, elementType: OffsetReference,
                               elementSize: Option[Int], size: Option[Int])
  extends TypeInProgress

case class StructureTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String],
                                   size: Int)
  extends TypeInProgress
/**
 * The declaration-only form carries neither a size nor a reference.
 */
case class StructureDeclarationTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String])
  extends TypeInProgress
/**
 * Points at another structure entry through structRef instead of copying its fields; size may be
 * absent.
 */
case class StructureSpecificationTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String], size: Option[Int],
                                                structRef: OffsetReference)
  extends TypeInProgress

case class UnionTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String],
                               size: Int)
  extends TypeInProgress
case class UnionDeclarationTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String])
  extends TypeInProgress
case class UnionSpecificationTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String], size: Option[Int],
                                            unionRef: OffsetReference)
  extends TypeInProgress

// can be anonymous
case class PointerTypeInProgress(code: InfoCode, declaration: Declaration,
                                 override val name: Option[String], typeRef: Option[OffsetReference])
  extends ModifiedTypeInProgress
case class ConstTypeInProgress(code: InfoCode, declaration: Declaration,
                               override val name: Option[String], typeRef: Option[OffsetReference])
  extends ModifiedTypeInProgress
case class VolatileTypeInProgress(code: InfoCode, declaration: Declaration,
                                  override val name: Option[String], typeRef: Option[OffsetReference])
  extends ModifiedTypeInProgress
case class RestrictTypeInProgress(code: InfoCode, declaration: Declaration,
                                  override val name: Option[String], typeRef: Option[OffsetReference])
  extends ModifiedTypeInProgress

/**
 * fatherCode is the InfoCode of the enclosing type; specificSizeInBits is None unless the member
 * has an explicit bit width.
 */
case class MemberTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String], typeRef: OffsetReference,
                                location: Int, offsetInBits: Int, specificSizeInBits: Option[Int], fatherCode: InfoCode)
  extends TypeInProgress

case class EnumerationTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String],
                                     size: Int, typeRef: Option[OffsetReference])
  extends TypeInProgress
/**
 * fatherCode ties this enumerator back to its enumeration entry.
 */
case class EnumeratorTypeInProgress(code: InfoCode, declaration: Declaration, name: String, enumCode: Int,
                                    fatherCode: InfoCode)
  extends TypeInProgress

case class SubroutineTypeInProgress(code: InfoCode, declaration: Declaration, name: Option[String],
                                    returnTypeRef: Option[OffsetReference], isPrototyped: Boolean)
  extends TypeInProgress

/**
 * Takes no declaration argument; every subrange gets NoDeclarationAvailable instead.
 */
case class SubrangeInProgress(code: InfoCode, count: Option[Int], fatherCode: InfoCode)
  extends TypeInProgress {
  override val declaration: Declaration = NoDeclarationAvailable
}

/**
 * Lets pointer, const, volatile and restrict be handled through the same name/typeRef shape.
 */
sealed trait ModifiedTypeInProgress extends TypeInProgress {
  def name: Option[String]
  def typeRef: Option[OffsetReference]
}

/**
 * Case class equality compares both fields, so OffsetReference(10, 0) and OffsetReference(10, 1)
 * are different references.
 */
case class OffsetReference(ref: Int, sectionNo: Int)
