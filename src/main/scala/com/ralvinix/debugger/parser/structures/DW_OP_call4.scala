package com.ralvinix.debugger.parser.structures

case object DW_OP_call4 extends DwarfOperation
