package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag whose value indexes the line table's file names, not a path.
 */
case object DW_AT_decl_file extends DwarfAttribute
