package com.ralvinix.debugger.parser.structures

/**
 * Singleton for the DWARF location attribute, describing where a variable's value lives.
 */
case object DW_AT_location extends DwarfAttribute
