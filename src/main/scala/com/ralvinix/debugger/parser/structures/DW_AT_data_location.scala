package com.ralvinix.debugger.parser.structures

/**
 * DWARF attribute locating an object's actual data when it sits behind a descriptor.
 */
case object DW_AT_data_location extends DwarfAttribute
