package com.ralvinix.debugger.parser.structures

case object DW_AT_string_length extends DwarfAttribute
