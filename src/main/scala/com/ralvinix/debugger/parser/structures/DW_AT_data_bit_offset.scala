package com.ralvinix.debugger.parser.structures

/**
 * Member position in bits from the start of its containing entity.
 */
case object DW_AT_data_bit_offset extends DwarfAttribute
