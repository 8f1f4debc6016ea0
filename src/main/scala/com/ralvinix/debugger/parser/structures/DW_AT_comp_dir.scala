package com.ralvinix.debugger.parser.structures

case object DW_AT_comp_dir extends DwarfAttribute
