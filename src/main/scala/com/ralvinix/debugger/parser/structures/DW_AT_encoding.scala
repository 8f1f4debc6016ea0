package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for a base type's encoding, such as signed, unsigned or float.
 */
case object DW_AT_encoding extends DwarfAttribute
