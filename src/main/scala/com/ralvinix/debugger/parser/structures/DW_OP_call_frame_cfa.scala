package com.ralvinix.debugger.parser.structures

case object DW_OP_call_frame_cfa extends DwarfOperation
