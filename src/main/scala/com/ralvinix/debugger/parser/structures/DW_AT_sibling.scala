package com.ralvinix.debugger.parser.structures

/**
 * Singleton for the DWARF sibling attribute, which refers to the next sibling entry.
 */
case object DW_AT_sibling extends DwarfAttribute
