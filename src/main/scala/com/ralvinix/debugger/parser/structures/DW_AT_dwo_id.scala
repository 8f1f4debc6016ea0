package com.ralvinix.debugger.parser.structures

/**
 * Shared identifier matching a skeleton unit with its split .dwo unit.
 */
case object DW_AT_dwo_id extends DwarfAttribute
