package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the source line number where an entity is declared.
 */
case object DW_AT_decl_line extends DwarfAttribute
