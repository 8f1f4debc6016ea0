package com.ralvinix.debugger.parser.structures

/**
 * Size in bits of the object that holds a string's length.
 */
case object DW_AT_string_length_bit_size extends DwarfAttribute
