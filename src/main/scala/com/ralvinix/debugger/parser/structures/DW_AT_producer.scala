package com.ralvinix.debugger.parser.structures

case object DW_AT_producer extends DwarfAttribute
