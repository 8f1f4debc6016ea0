package com.ralvinix.debugger.parser.structures

/**
 * Flag: call-site entries cover every call written in the source.
 */
case object DW_AT_call_all_source_calls extends DwarfAttribute
