package com.ralvinix.debugger.parser.structures

/**
 * DWARF marker: the expression's result is the value itself, not a memory address.
 */
case object DW_OP_stack_value extends DwarfOperation
