package com.ralvinix.debugger.parser.structures

case object DW_AT_lower_bound extends DwarfAttribute
