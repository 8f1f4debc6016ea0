package com.ralvinix.debugger.parser.structures

/**
 * Upper bound of DWARF's vendor attribute range, not an ordinary attribute.
 */
case object DW_AT_hi_user extends DwarfAttribute
