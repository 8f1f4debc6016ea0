package com.ralvinix.debugger.parser.structures

/**
 * GNU vendor extension attribute, a field-less singleton compared by identity.
 */
case object DW_AT_GNU_discriminator extends DwarfAttribute
