package com.ralvinix.debugger.parser.structures

/**
 * On a call-site entry, the address execution returns to after the call.
 */
case object DW_AT_call_return_pc extends DwarfAttribute
