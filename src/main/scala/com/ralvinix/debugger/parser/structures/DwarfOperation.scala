package com.ralvinix.debugger.parser.structures

/**
 * Per DWARF, each DW_OP_regN places the value in register N itself rather than at a memory
 * address.
 */
case object DW_OP_reg14 extends DwarfOperation

case object DW_OP_reg15 extends DwarfOperation

case object DW_OP_reg16 extends DwarfOperation

case object DW_OP_reg17 extends DwarfOperation

case object DW_OP_reg18 extends DwarfOperation

case object DW_OP_reg19 extends DwarfOperation

case object DW_OP_reg20 extends DwarfOperation

case object DW_OP_reg21 extends DwarfOperation

case object DW_OP_reg22 extends DwarfOperation

case object DW_OP_reg23 extends DwarfOperation

case object DW_OP_reg24 extends DwarfOperation
