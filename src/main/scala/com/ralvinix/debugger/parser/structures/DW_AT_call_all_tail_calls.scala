package com.ralvinix.debugger.parser.structures

/**
 * Flag: every tail call in this subprogram has a call-site entry.
 */
case object DW_AT_call_all_tail_calls extends DwarfAttribute
