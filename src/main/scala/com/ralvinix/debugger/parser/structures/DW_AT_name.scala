package com.ralvinix.debugger.parser.structures

/**
 * Singleton for the DWARF name attribute, an entity's source-level name.
 */
case object DW_AT_name extends DwarfAttribute
