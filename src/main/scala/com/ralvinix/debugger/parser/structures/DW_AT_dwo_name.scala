package com.ralvinix.debugger.parser.structures

/**
 * Names the split DWARF object file holding this unit's full debug info.
 */
case object DW_AT_dwo_name extends DwarfAttribute
