package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute telling whether a pointer-like object is currently associated with data.
 */
case object DW_AT_associated extends DwarfAttribute
