package com.ralvinix.debugger.parser.structures

case object DW_OP_form_tls_address extends DwarfOperation
