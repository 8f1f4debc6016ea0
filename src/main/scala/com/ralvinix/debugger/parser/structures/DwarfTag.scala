/*
 * Models DWARF debugging-entry tags as a closed set of case objects and decodes integer tag codes
 * into them. The companion holds one fixed table from code to tag, and fromEncoding looks a code
 * up in it. A found code is wrapped as a success; an unmatched code is wrapped in
 * UnknownTagEncoding as an error, using the Challenge helpers imported from the idioms package.
 * The table is built once and never changed, so calls need no particular order.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges

/**
 * Because the trait is sealed, every tag object must be declared in this file, so the compiler can
 * warn when a match on DwarfTag misses a case. A new tag needs both an object here and an entry in
 * encodings, or fromEncoding can never return it.
 */
sealed trait DwarfTag

case object DW_TAG_array_type extends DwarfTag
case object DW_TAG_class_type extends DwarfTag
case object DW_TAG_entry_point extends DwarfTag
case object DW_TAG_enumeration_type extends DwarfTag
case object DW_TAG_formal_parameter extends DwarfTag
case object DW_TAG_imported_declaration extends DwarfTag
case object DW_TAG_label extends DwarfTag
case object DW_TAG_lexical_block extends DwarfTag

case object DW_TAG_member extends DwarfTag

case object DW_TAG_pointer_type extends DwarfTag
case object DW_TAG_reference_type extends DwarfTag
case object DW_TAG_compile_unit extends DwarfTag
case object DW_TAG_string_type extends DwarfTag
case object DW_TAG_structure_type extends DwarfTag
case object DW_TAG_subroutine_type extends DwarfTag
case object DW_TAG_typedef extends DwarfTag
case object DW_TAG_union_type extends DwarfTag
case object DW_TAG_unspecified_parameters extends DwarfTag
case object DW_TAG_variant extends DwarfTag
case object DW_TAG_common_block extends DwarfTag
case object DW_TAG_common_inclusion extends DwarfTag
case object DW_TAG_inheritance extends DwarfTag
case object DW_TAG_inlined_subroutine extends DwarfTag
case object DW_TAG_module extends DwarfTag
case object DW_TAG_ptr_to_member_type extends DwarfTag
case object DW_TAG_set_type extends DwarfTag
case object DW_TAG_subrange_type extends DwarfTag
case object DW_TAG_with_stmt extends DwarfTag
case object DW_TAG_access_declaration extends DwarfTag
case object DW_TAG_base_type extends DwarfTag
case object DW_TAG_catch_block extends DwarfTag
case object DW_TAG_const_type extends DwarfTag
case object DW_TAG_constant extends DwarfTag
case object DW_TAG_enumerator extends DwarfTag
case object DW_TAG_file_type extends DwarfTag
case object DW_TAG_friend extends DwarfTag
case object DW_TAG_namelist extends DwarfTag
case object DW_TAG_namelist_item extends DwarfTag
case object DW_TAG_packed_type extends DwarfTag
case object DW_TAG_subprogram extends DwarfTag
case object DW_TAG_template_type_parameter extends DwarfTag
case object DW_TAG_template_value_parameter extends DwarfTag
case object DW_TAG_thrown_type extends DwarfTag
case object DW_TAG_try_block extends DwarfTag
case object DW_TAG_variant_part extends DwarfTag
case object DW_TAG_variable extends DwarfTag
case object DW_TAG_volatile_type extends DwarfTag

case object DW_TAG_dwarf_procedure extends DwarfTag
case object DW_TAG_restrict_type extends DwarfTag
case object DW_TAG_interface_type extends DwarfTag
case object DW_TAG_namespace extends DwarfTag
case object DW_TAG_imported_module extends DwarfTag
case object DW_TAG_unspecified_type extends DwarfTag
case object DW_TAG_partial_unit extends DwarfTag
case object DW_TAG_imported_unit extends DwarfTag
case object DW_TAG_condition extends DwarfTag
case object DW_TAG_shared_type extends DwarfTag
case object DW_TAG_type_unit extends DwarfTag
case object DW_TAG_rvalue_reference_type extends DwarfTag
case object DW_TAG_template_alias extends DwarfTag

/**
 * These user-range markers match only their exact codes, 0x4000 and 0xffff. A code between them,
 * such as 0x4001, has no entry and comes back as UnknownTagEncoding, while 0x4109 decodes as
 * DW_TAG_GNU_call_site.
 */
case object DW_TAG_lo_user extends DwarfTag
case object DW_TAG_hi_user extends DwarfTag
case object DW_TAG_GNU_call_site extends DwarfTag

object DwarfTag {
	import Challenges._
	import Challenges.challenge._

	/**
	 * Keys are raw tag codes as Int, and the table is not contiguous: codes such as 0x06, 0x14 or
	 * 0x3e are not listed and decode as errors. Being an immutable Map, it can be read from any
	 * thread without locking.
	 */
	private val encodings = Map[Int, DwarfTag](
		0x01 -> DW_TAG_array_type,
		0x02 -> DW_TAG_class_type,
		0x03 -> DW_TAG_entry_point,
		0x04 -> DW_TAG_enumeration_type,
		0x05 -> DW_TAG_formal_parameter,
		0x08 -> DW_TAG_imported_declaration,
		0x0a -> DW_TAG_label,
		0x0b -> DW_TAG_lexical_block,
		0x0d -> DW_TAG_member,
		0x0f -> DW_TAG_pointer_type,
		0x10 -> DW_TAG_reference_type,
		0x11 -> DW_TAG_compile_unit,
		0x12 -> DW_TAG_string_type,
		0x13 -> DW_TAG_structure_type,
		0x15 -> DW_TAG_subroutine_type,
		0x16 -> DW_TAG_typedef,
		0x17 -> DW_TAG_union_type,
		0x18 -> DW_TAG_unspecified_parameters,
		0x19 -> DW_TAG_variant,
		0x1a -> DW_TAG_common_block,
		0x1b -> DW_TAG_common_inclusion,
		0x1c -> DW_TAG_inheritance,
		0x1d -> DW_TAG_inlined_subroutine,
		0x1e -> DW_TAG_module,
		0x1f -> DW_TAG_ptr_to_member_type,
		0x20 -> DW_TAG_set_type,
		0x21 -> DW_TAG_subrange_type,
		0x22 -> DW_TAG_with_stmt,
		0x23 -> DW_TAG_access_declaration,
		0x24 -> DW_TAG_base_type,
		0x25 -> DW_TAG_catch_block,
		0x26 -> DW_TAG_const_type,
		0x27 -> DW_TAG_constant,
		0x28 -> DW_TAG_enumerator,
		0x29 -> DW_TAG_file_type,
		0x2a -> DW_TAG_friend,
		0x2b -> DW_TAG_namelist,
		0x2c -> DW_TAG_namelist_item,
		0x2d -> DW_TAG_packed_type,
		0x2e -> DW_TAG_subprogram,
		0x2f -> DW_TAG_template_type_parameter,
		0x30 -> DW_TAG_template_value_parameter,
		0x31 -> DW_TAG_thrown_type,
		0x32 -> DW_TAG_try_block,
		0x33 -> DW_TAG_variant_part,
		0x34 -> DW_TAG_variable,
		0x35 -> DW_TAG_volatile_type,
		0x36 -> DW_TAG_dwarf_procedure,
		0x37 -> DW_TAG_restrict_type,
		0x38 -> DW_TAG_interface_type,
		0x39 -> DW_TAG_namespace,
		0x3a -> DW_TAG_imported_module,
		0x3b -> DW_TAG_unspecified_type,
		0x3c -> DW_TAG_partial_unit,
		0x3d -> DW_TAG_imported_unit,
		0x3f -> DW_TAG_condition,
		0x40 -> DW_TAG_shared_type,
		0x41 -> DW_TAG_type_unit,
		0x42 -> DW_TAG_rvalue_reference_type,
		0x43 -> DW_TAG_template_alias,
		0x4000 -> DW_TAG_lo_user,
		0x4109 -> DW_TAG_GNU_call_site,
		0xffff -> DW_TAG_hi_user)

	/**
	 * Error payload that carries the unmatched code unchanged, so a caller can report which value
	 * was read; for input 0x06 the error holds found = 6.
	 */
	case class UnknownTagEncoding(found: Int)

	/**
	 * Get the Tag from the given encoding
	 * @param encoding encoding value
	 * @return Challenge<UnknownTagEncoding, DwarfTag>
	 */
	def fromEncoding(encoding: Int): Challenge[UnknownTagEncoding, DwarfTag] = encodings.get(encoding) match {
		// A hit becomes a success holding the tag object; for example, encoding 0x2e yields
		// DW_TAG_subprogram.
		case Some(tag) => tag.asSuccess
		// Any code absent from the table, including 0 and negative values, is returned as an error
		// value rather than thrown.
		case None => UnknownTagEncoding(encoding).asError
	}
}
