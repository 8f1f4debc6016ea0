package com.ralvinix.debugger.parser.structures

/**
 * Flag: member function callable only on lvalue objects (& qualifier).
 */
case object DW_AT_reference extends DwarfAttribute
