package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute linking a namespace extension back to the namespace it extends.
 */
case object DW_AT_extension extends DwarfAttribute
