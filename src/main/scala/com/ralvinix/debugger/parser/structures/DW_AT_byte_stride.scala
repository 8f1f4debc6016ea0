package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute giving the byte distance between consecutive elements of an array.
 */
case object DW_AT_byte_stride extends DwarfAttribute
