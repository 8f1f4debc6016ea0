package com.ralvinix.debugger.parser.structures

/**
 * Mangled symbol name the linker sees, distinct from the source name.
 */
case object DW_AT_linkage_name extends DwarfAttribute
