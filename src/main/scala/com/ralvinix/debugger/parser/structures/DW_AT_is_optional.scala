package com.ralvinix.debugger.parser.structures

case object DW_AT_is_optional extends DwarfAttribute
