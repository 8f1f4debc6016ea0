package com.ralvinix.debugger.parser.structures

/**
 * Number of dimensions of an array whose rank is only known at runtime.
 */
case object DW_AT_rank extends DwarfAttribute
