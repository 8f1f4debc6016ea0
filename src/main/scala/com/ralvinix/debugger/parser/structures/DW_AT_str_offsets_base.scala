package com.ralvinix.debugger.parser.structures

/**
 * Base of this unit's .debug_str_offsets slice; strx form indices count from it.
 */
case object DW_AT_str_offsets_base extends DwarfAttribute
