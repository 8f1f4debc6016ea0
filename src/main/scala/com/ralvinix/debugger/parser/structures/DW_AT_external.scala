package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the flag marking names visible outside their compilation unit.
 */
case object DW_AT_external extends DwarfAttribute
