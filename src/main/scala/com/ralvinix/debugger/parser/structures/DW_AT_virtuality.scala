package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute giving a member function's virtuality: none, virtual, or pure virtual.
 */
case object DW_AT_virtuality extends DwarfAttribute
