package com.ralvinix.debugger.parser.structures

case object DW_OP_nop extends DwarfOperation
