// Stand-in for the maker's shared entity model, which no registry serves: where the value of a
// data object lives, as decoded from its DWARF location.
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait Location {
  def isDefined: Boolean = true
}

/**
 * A location valid at every instruction of the object's scope.
 */
sealed trait GlobalLocation extends Location

sealed trait SimpleLocation extends GlobalLocation

case class Constant(value: Array[Byte]) extends SimpleLocation {
  override def toString: String = value.mkString("Constant(", ", ", ")")
}

/**
 * At `offset` from the frame base.
 */
case class StackEntry(offset: Int) extends SimpleLocation

case class Address(address: Int) extends SimpleLocation

case object ThreadLocalStorage extends SimpleLocation

case class Register(register: Int) extends SimpleLocation

case class RegisterBasedAddress(register: Int, offset: Int) extends SimpleLocation

/**
 * The locations of one expression, in its order.
 */
case class SequencedLocation(locations: List[SimpleLocation]) extends GlobalLocation

case object NoLocationAvailable extends GlobalLocation {
  override def isDefined: Boolean = false
}

/**
 * A location list: each range of instructions has its own location.
 */
case class ScopedLocation(ranges: Map[InstructionRange, GlobalLocation]) extends Location
