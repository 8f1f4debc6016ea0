package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for a declaration's source column; zero means no column given.
 */
case object DW_AT_decl_column extends DwarfAttribute
