package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute locating a virtual function's slot within its class's virtual table.
 */
case object DW_AT_vtable_elem_location extends DwarfAttribute
