package com.ralvinix.debugger.parser.structures

/**
 * Flag: every call in this subprogram has a call-site entry.
 */
case object DW_AT_call_all_calls extends DwarfAttribute
