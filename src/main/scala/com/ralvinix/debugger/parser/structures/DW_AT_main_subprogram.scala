package com.ralvinix.debugger.parser.structures

/**
 * Flag attribute marking the subprogram that serves as program entry point.
 */
case object DW_AT_main_subprogram extends DwarfAttribute
