package com.ralvinix.debugger.parser.structures

/**
 * GNU extension opcode: turns the stack-top offset into a thread-local storage address.
 */
case object DW_OP_GNU_push_tls_address extends DwarfOperation
