package com.ralvinix.debugger.parser.structures

/**
 * Base of this unit's .debug_addr slice; addrx form indices count from it.
 */
case object DW_AT_addr_base extends DwarfAttribute
