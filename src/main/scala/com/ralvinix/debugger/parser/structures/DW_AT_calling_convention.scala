package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the calling convention code of a subprogram or type.
 */
case object DW_AT_calling_convention extends DwarfAttribute
