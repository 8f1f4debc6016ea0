package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute marking whether the callee may modify a formal parameter's value.
 */
case object DW_AT_variable_parameter extends DwarfAttribute
