package com.ralvinix.debugger.parser.structures

case object DW_AT_default_value extends DwarfAttribute
