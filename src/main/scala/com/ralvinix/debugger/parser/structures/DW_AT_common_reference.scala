package com.ralvinix.debugger.parser.structures

case object DW_AT_common_reference extends DwarfAttribute
