// Stand-in for the maker's shared entity model, which no registry serves: the variables and
// parameters a debugger shows.
package com.ralvinix.dpuservice.commons.entity.debugger

/**
 * Models the variables and parameters a debugger shows: each has a name, location and declared
 * type, plus a byte order.
 */
sealed trait Endianness

case object BigEndian extends Endianness

case object LittleEndian extends Endianness

sealed trait DataObject {
  def name: String

  def location: Location

  def declaredType: Type
}

case class GlobalVariable(name: String, declaration: Declaration, location: Location, declaredType: Type,
                          endianness: Endianness, isExternal: Boolean) extends DataObject

case class LocalVariable(name: String, declaration: Declaration, location: Location, declaredType: Type,
                         endianness: Endianness, isExternal: Boolean, scopeOffset: Int) extends DataObject

case class Parameter(name: String, declaration: Declaration, location: Location, declaredType: Type,
                     endianness: Endianness, isVariable: Boolean, isOptional: Boolean) extends DataObject
