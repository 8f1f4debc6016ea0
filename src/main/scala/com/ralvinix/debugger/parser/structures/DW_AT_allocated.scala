package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute telling whether a dynamically sized object is currently allocated.
 */
case object DW_AT_allocated extends DwarfAttribute
