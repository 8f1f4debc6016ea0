package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the flag marking an entry as declaration without definition.
 */
case object DW_AT_declaration extends DwarfAttribute
