package com.ralvinix.debugger.parser.structures

case object DW_AT_containing_type extends DwarfAttribute
