package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the discriminant values that select a variant within variant parts.
 */
case object DW_AT_discr_list extends DwarfAttribute
