package com.ralvinix.debugger.parser.structures

case object DW_OP_xderef_size extends DwarfOperation
