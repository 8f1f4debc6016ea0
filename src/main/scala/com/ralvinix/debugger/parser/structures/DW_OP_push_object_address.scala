package com.ralvinix.debugger.parser.structures

case object DW_OP_push_object_address extends DwarfOperation
