package com.ralvinix.debugger.parser.structures

/**
 * Base offset into .debug_rnglists, applied to this unit's range-list indexes.
 */
case object DW_AT_rnglists_base extends DwarfAttribute
