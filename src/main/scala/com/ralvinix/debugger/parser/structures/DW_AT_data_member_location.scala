package com.ralvinix.debugger.parser.structures

/**
 * Singleton tag for the byte offset of a member within its enclosing structure.
 */
case object DW_AT_data_member_location extends DwarfAttribute
