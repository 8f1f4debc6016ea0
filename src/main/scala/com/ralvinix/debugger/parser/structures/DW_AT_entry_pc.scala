package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute giving the address of the first instruction executed in a scope.
 */
case object DW_AT_entry_pc extends DwarfAttribute
