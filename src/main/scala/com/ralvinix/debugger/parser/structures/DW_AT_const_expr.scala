package com.ralvinix.debugger.parser.structures

/**
 * Flag attribute marking an entity as a compile-time constant expression.
 */
case object DW_AT_const_expr extends DwarfAttribute
