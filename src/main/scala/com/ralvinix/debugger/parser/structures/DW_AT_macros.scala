package com.ralvinix.debugger.parser.structures

/**
 * Offset into .debug_macro giving this unit's macro information.
 */
case object DW_AT_macros extends DwarfAttribute
