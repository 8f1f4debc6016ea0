package com.ralvinix.debugger.parser.structures

/**
 * Flag: member function callable only on rvalue objects (&& qualifier).
 */
case object DW_AT_rvalue_reference extends DwarfAttribute
