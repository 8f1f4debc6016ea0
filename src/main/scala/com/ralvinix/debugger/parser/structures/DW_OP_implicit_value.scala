package com.ralvinix.debugger.parser.structures

case object DW_OP_implicit_value extends DwarfOperation
