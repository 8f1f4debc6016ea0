// Stand-in for the maker's shared entity model, which no registry serves: the resolved types,
// keyed by the code of their entry. Sizes are in bits; a `typeCode` is the code of another type.
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait Type {
  def code: InfoCode
}

case class BasicType(code: InfoCode, name: String, declaration: Declaration, size: Int) extends Type

case class TypedefType(code: InfoCode, name: String, declaration: Declaration, typeCode: Int) extends Type

case class Dimension(count: Int)

case class ArrayType(code: InfoCode, name: Option[String], declaration: Declaration, size: Option[Int],
                     elementTypeCode: Int, dimensions: Seq[Dimension]) extends Type

/**
 * `members` are the codes of the Member types.
 */
case class StructureType(code: InfoCode, name: String, declaration: Declaration, size: Int,
                         members: Seq[InfoCode]) extends Type

case class UnionType(code: InfoCode, name: String, declaration: Declaration, size: Int,
                     members: Seq[InfoCode]) extends Type

/**
 * `location` is the member's byte offset in its structure.
 */
case class Member(code: InfoCode, name: String, declaration: Declaration, location: Int, offsetInBits: Int,
                  sizeInBits: Option[Int], typeCode: Int) extends Type

case class Enumerator(name: String, code: Int)

/**
 * `enumerators` are keyed by their value.
 */
case class EnumerationType(code: InfoCode, name: String, declaration: Declaration, size: Int,
                           enumerators: Map[Int, Enumerator]) extends Type

case class Subroutine(code: InfoCode, name: String, declaration: Declaration, returnType: Option[InfoCode]) extends Type

/**
 * A pointer, const, volatile or restrict type: its name is prefix + the named type + suffix.
 */
case class ModifiedType(code: InfoCode, name: Option[String], prefix: String, suffix: String,
                        declaration: Declaration, size: Option[Int], typeCode: Int) extends Type
