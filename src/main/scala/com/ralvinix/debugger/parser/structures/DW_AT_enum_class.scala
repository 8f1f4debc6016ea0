package com.ralvinix.debugger.parser.structures

/**
 * Flag attribute marking an enumeration type as strongly typed and scoped.
 */
case object DW_AT_enum_class extends DwarfAttribute
