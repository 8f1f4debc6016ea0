package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for a subrange's element count, an alternative to its upper bound.
 */
case object DW_AT_count extends DwarfAttribute
