package com.ralvinix.debugger.parser.structures

/**
 * DWARF flag stating that the unit's string values are encoded as UTF-8.
 */
case object DW_AT_use_UTF8 extends DwarfAttribute
