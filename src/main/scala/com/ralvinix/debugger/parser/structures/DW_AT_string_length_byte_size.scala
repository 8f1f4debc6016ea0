package com.ralvinix.debugger.parser.structures

/**
 * Size in bytes of the object that holds a string's length.
 */
case object DW_AT_string_length_byte_size extends DwarfAttribute
