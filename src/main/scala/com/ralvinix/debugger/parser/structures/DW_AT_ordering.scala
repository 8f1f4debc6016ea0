package com.ralvinix.debugger.parser.structures

/**
 * Singleton for the DWARF ordering attribute, giving an array's row- or column-major order.
 */
case object DW_AT_ordering extends DwarfAttribute
