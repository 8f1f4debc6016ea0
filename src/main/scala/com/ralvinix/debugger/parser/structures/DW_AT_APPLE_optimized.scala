package com.ralvinix.debugger.parser.structures

/**
 * Apple vendor extension attribute, a field-less singleton compared by identity.
 */
case object DW_AT_APPLE_optimized extends DwarfAttribute
