package com.ralvinix.debugger.parser.structures

case object DW_OP_bit_piece extends DwarfOperation
