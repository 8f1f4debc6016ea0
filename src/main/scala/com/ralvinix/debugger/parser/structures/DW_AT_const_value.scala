package com.ralvinix.debugger.parser.structures

case object DW_AT_const_value extends DwarfAttribute
