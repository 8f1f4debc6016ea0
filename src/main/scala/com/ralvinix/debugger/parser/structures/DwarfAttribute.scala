/*
 * Turns a numeric attribute code, as found in DWARF debug information, into one of a closed set of
 * case objects, or into an error value when the code is not known. The sealed trait is the result
 * type, and each case object below is one attribute. The companion object holds the only state: a
 * private, immutable map from integer code to object. `fromEncoding` makes an exact lookup in that
 * map and wraps the outcome in a `Challenge`. No call order matters, and lookups can run
 * concurrently because nothing is ever written after the map is built.
 */
package com.ralvinix.debugger.parser.structures

import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

/**
 * Being sealed, every subtype must be declared in this file, so the compiler can check pattern
 * matches over attributes for exhaustiveness; adding an object here makes non-exhaustive matches
 * elsewhere produce warnings.
 */
sealed trait DwarfAttribute

object DwarfAttribute {

  /**
   * Keys are matched exactly, with no ranges or masking, so a code absent from the list (for
   * example 0x04 or 0x8d) fails to resolve even if it lies between listed codes. If a key were
   * written twice, `Map(...)` would keep the later pair silently. A case object defined below but
   * not paired here can never be returned by `fromEncoding`, so each new attribute needs both an
   * object and an entry.
   */
  private val encodings: Map[Int, DwarfAttribute] = Map(
    0x01 -> DW_AT_sibling,
    0x02 -> DW_AT_location,
    0x03 -> DW_AT_name,
    0x09 -> DW_AT_ordering,
    0x0b -> DW_AT_byte_size,
    0x0c -> DW_AT_bit_offset,
    0x0d -> DW_AT_bit_size,
    0x10 -> DW_AT_stmt_list,
    0x11 -> DW_AT_low_pc,
    0x12 -> DW_AT_high_pc,
    0x13 -> DW_AT_language,
    0x15 -> DW_AT_discr,
    0x16 -> DW_AT_discr_value,
    0x17 -> DW_AT_visibility,
    0x18 -> DW_AT_import,
    0x19 -> DW_AT_string_length,
    0x1a -> DW_AT_common_reference,
    0x1b -> DW_AT_comp_dir,
    0x1c -> DW_AT_const_value,
    0x1d -> DW_AT_containing_type,
    0x1e -> DW_AT_default_value,
    0x20 -> DW_AT_inline,
    0x21 -> DW_AT_is_optional,
    0x22 -> DW_AT_lower_bound,
    0x25 -> DW_AT_producer,
    0x27 -> DW_AT_prototyped,
    0x2a -> DW_AT_return_addr,
    0x2c -> DW_AT_start_scope,
    0x2e -> DW_AT_bit_stride,
    0x2f -> DW_AT_upper_bound,
    0x31 -> DW_AT_abstract_origin,
    0x32 -> DW_AT_accessibility,
    0x33 -> DW_AT_address_class,
    0x34 -> DW_AT_artificial,
    0x35 -> DW_AT_base_types,
    0x36 -> DW_AT_calling_convention,
    0x37 -> DW_AT_count,
    0x38 -> DW_AT_data_member_location,
    0x39 -> DW_AT_decl_column,
    0x3a -> DW_AT_decl_file,
    0x3b -> DW_AT_decl_line,
    0x3c -> DW_AT_declaration,
    0x3d -> DW_AT_discr_list,
    0x3e -> DW_AT_encoding,
    0x3f -> DW_AT_external,
    0x40 -> DW_AT_frame_base,
    0x41 -> DW_AT_friend,
    0x42 -> DW_AT_identifier_case,
    0x43 -> DW_AT_macro_info,
    0x44 -> DW_AT_namelist_item,
    0x45 -> DW_AT_priority,
    0x46 -> DW_AT_segment,
    0x47 -> DW_AT_specification,
    0x48 -> DW_AT_static_link,
    0x49 -> DW_AT_type,
    0x4a -> DW_AT_use_location,
    0x4b -> DW_AT_variable_parameter,
    0x4c -> DW_AT_virtuality,
    0x4d -> DW_AT_vtable_elem_location,
    0x4e -> DW_AT_allocated,
    0x4f -> DW_AT_associated,
    0x50 -> DW_AT_data_location,
    0x51 -> DW_AT_byte_stride,
    0x52 -> DW_AT_entry_pc,
    0x53 -> DW_AT_use_UTF8,
    0x54 -> DW_AT_extension,
    0x55 -> DW_AT_ranges,
    0x56 -> DW_AT_trampoline,
    0x57 -> DW_AT_call_column,
    0x58 -> DW_AT_call_file,
    0x59 -> DW_AT_call_line,
    0x5a -> DW_AT_description,
    0x5b -> DW_AT_binary_scale,
    0x5c -> DW_AT_decimal_scale,
    0x5d -> DW_AT_small,
    0x5e -> DW_AT_decimal_sign,
    0x5f -> DW_AT_digit_count,
    0x60 -> DW_AT_picture_string,
    0x61 -> DW_AT_mutable,
    0x62 -> DW_AT_threads_scaled,
    0x63 -> DW_AT_explicit,
    0x64 -> DW_AT_object_pointer,
    0x65 -> DW_AT_endianity,
    0x66 -> DW_AT_elemental,
    0x67 -> DW_AT_pure,
    0x68 -> DW_AT_recursive,
    0x69 -> DW_AT_signature,
    0x6a -> DW_AT_main_subprogram,
    0x6b -> DW_AT_data_bit_offset,
    0x6c -> DW_AT_const_expr,
    0x6d -> DW_AT_enum_class,
    0x6e -> DW_AT_linkage_name,
    0x6f -> DW_AT_string_length_bit_size,
    0x70 -> DW_AT_string_length_byte_size,
    0x71 -> DW_AT_rank,
    0x72 -> DW_AT_str_offsets_base,
    0x73 -> DW_AT_addr_base,
    0x74 -> DW_AT_rnglists_base,
    0x75 -> DW_AT_dwo_id,
    0x76 -> DW_AT_dwo_name,
    0x77 -> DW_AT_reference,
    0x78 -> DW_AT_rvalue_reference,
    0x79 -> DW_AT_macros,
    0x7a -> DW_AT_call_all_calls,
    0x7b -> DW_AT_call_all_source_calls,
    0x7c -> DW_AT_call_all_tail_calls,
    0x7d -> DW_AT_call_return_pc,
    0x7e -> DW_AT_call_value,
    0x7f -> DW_AT_call_origin,
    0x80 -> DW_AT_call_parameter,
    0x81 -> DW_AT_call_pc,
    0x82 -> DW_AT_call_tail_call,
    0x83 -> DW_AT_call_target,
    0x84 -> DW_AT_call_target_clobbered,
    0x85 -> DW_AT_call_data_location,
    0x86 -> DW_AT_call_data_value,
    0x87 -> DW_AT_noreturn,
    0x88 -> DW_AT_alignment,
    0x89 -> DW_AT_export_symbols,
    0x8a -> DW_AT_deleted,
    0x8b -> DW_AT_defaulted,
    0x8c -> DW_AT_loclists_base,
    0x2000 -> DW_AT_lo_user,
    0x2113 -> DW_AT_GNU_call_site_target,
    0x2117 -> DW_AT_GNU_all_call_sites,
    0x2134 -> DW_AT_GNU_pubnames,
    0x2135 -> DW_AT_GNU_pubtypes,
    0x2136 -> DW_AT_GNU_discriminator,
    0x3fe1 -> DW_AT_APPLE_optimized,
    0x3fff -> DW_AT_hi_user
  )

  /**
   * Carries the raw code that failed to resolve so callers can report it. As a case class it
   * compares by value, so two errors for the same code are equal; e.g.
   * `UnknownAttributeEncoding(4) == UnknownAttributeEncoding(4)`.
   */
  case class UnknownAttributeEncoding(found: Int)

  /**
   * Pure lookup with no side effects and no exception path. The error type comes first in the
   * `Challenge` type and the attribute second. Worked cases: 0x03 gives a success holding
   * `DW_AT_name`; 0x3fe1 gives `DW_AT_APPLE_optimized`; 0x04 gives the error
   * `UnknownAttributeEncoding(4)`. Negative or very large ints simply miss the map and take the
   * error branch.
   */
  def fromEncoding(
    encoding: Int
  ): Challenge[UnknownAttributeEncoding, DwarfAttribute] =
    // `get` returns an `Option` instead of throwing on a missing key the way `apply` would, which
    // is what lets an unknown code become an error value instead of an exception.
    encodings.get(encoding) match {
      case Some(tag) => tag.asSuccess
      // The code passed in is kept unchanged in the error, so the caller sees exactly the value
      // that was looked up.
      case None      => UnknownAttributeEncoding(encoding).asError
    }

}

/**
 * Each attribute is a field-free singleton. Equality is identity, and a case object's `toString`
 * is its own name, so printing a parsed attribute shows e.g. `DW_AT_APPLE_optimized`.
 */
case object DW_AT_APPLE_optimized extends DwarfAttribute

case object DW_AT_GNU_discriminator extends DwarfAttribute

case object DW_AT_addr_base extends DwarfAttribute

case object DW_AT_allocated extends DwarfAttribute

case object DW_AT_associated extends DwarfAttribute

case object DW_AT_byte_stride extends DwarfAttribute

case object DW_AT_call_all_calls extends DwarfAttribute

case object DW_AT_call_all_source_calls extends DwarfAttribute

case object DW_AT_call_all_tail_calls extends DwarfAttribute

case object DW_AT_call_return_pc extends DwarfAttribute

case object DW_AT_calling_convention extends DwarfAttribute

case object DW_AT_common_reference extends DwarfAttribute

case object DW_AT_comp_dir extends DwarfAttribute

case object DW_AT_const_expr extends DwarfAttribute

case object DW_AT_const_value extends DwarfAttribute

case object DW_AT_containing_type extends DwarfAttribute

case object DW_AT_count extends DwarfAttribute

case object DW_AT_data_bit_offset extends DwarfAttribute

case object DW_AT_data_location extends DwarfAttribute

case object DW_AT_data_member_location extends DwarfAttribute

case object DW_AT_decl_column extends DwarfAttribute

case object DW_AT_decl_file extends DwarfAttribute

case object DW_AT_decl_line extends DwarfAttribute

case object DW_AT_declaration extends DwarfAttribute

case object DW_AT_default_value extends DwarfAttribute

case object DW_AT_discr_list extends DwarfAttribute

case object DW_AT_dwo_id extends DwarfAttribute

case object DW_AT_dwo_name extends DwarfAttribute

case object DW_AT_encoding extends DwarfAttribute

case object DW_AT_entry_pc extends DwarfAttribute

case object DW_AT_enum_class extends DwarfAttribute

case object DW_AT_extension extends DwarfAttribute

case object DW_AT_external extends DwarfAttribute

/**
 * Only the exact code 0x3fff resolves to this object; codes between 0x2000 and 0x3fff that have no
 * entry of their own, such as 0x2001, come back as `UnknownAttributeEncoding`.
 */
case object DW_AT_hi_user extends DwarfAttribute

case object DW_AT_inline extends DwarfAttribute

case object DW_AT_is_optional extends DwarfAttribute

case object DW_AT_linkage_name extends DwarfAttribute

/**
 * Listed at 0x02 in the map; the order of declarations in this file has no effect on lookup, which
 * goes only through the map keys.
 */
case object DW_AT_location extends DwarfAttribute

case object DW_AT_lower_bound extends DwarfAttribute

case object DW_AT_macros extends DwarfAttribute

case object DW_AT_main_subprogram extends DwarfAttribute

case object DW_AT_name extends DwarfAttribute

case object DW_AT_ordering extends DwarfAttribute

case object DW_AT_producer extends DwarfAttribute

case object DW_AT_rank extends DwarfAttribute

case object DW_AT_reference extends DwarfAttribute

case object DW_AT_rnglists_base extends DwarfAttribute

case object DW_AT_rvalue_reference extends DwarfAttribute

/**
 * Mapped from 0x01, the lowest code in the table; 0x00 has no entry and therefore always fails to
 * resolve.
 */
case object DW_AT_sibling extends DwarfAttribute

case object DW_AT_str_offsets_base extends DwarfAttribute

case object DW_AT_string_length extends DwarfAttribute

case object DW_AT_string_length_bit_size extends DwarfAttribute

case object DW_AT_string_length_byte_size extends DwarfAttribute

case object DW_AT_use_UTF8 extends DwarfAttribute

case object DW_AT_variable_parameter extends DwarfAttribute

case object DW_AT_virtuality extends DwarfAttribute

case object DW_AT_vtable_elem_location extends DwarfAttribute

/**
 * From here on the declarations sit without blank lines between them, but they behave exactly like
 * the ones above: each is a singleton subtype reachable only through its map key.
 */
case object DW_AT_byte_size extends DwarfAttribute
case object DW_AT_bit_offset extends DwarfAttribute
case object DW_AT_bit_size extends DwarfAttribute
case object DW_AT_stmt_list extends DwarfAttribute
case object DW_AT_low_pc extends DwarfAttribute
case object DW_AT_high_pc extends DwarfAttribute
case object DW_AT_language extends DwarfAttribute
case object DW_AT_discr extends DwarfAttribute
case object DW_AT_discr_value extends DwarfAttribute
case object DW_AT_visibility extends DwarfAttribute
case object DW_AT_import extends DwarfAttribute
case object DW_AT_prototyped extends DwarfAttribute
case object DW_AT_return_addr extends DwarfAttribute
case object DW_AT_start_scope extends DwarfAttribute
case object DW_AT_bit_stride extends DwarfAttribute
case object DW_AT_upper_bound extends DwarfAttribute
case object DW_AT_abstract_origin extends DwarfAttribute
case object DW_AT_accessibility extends DwarfAttribute
case object DW_AT_address_class extends DwarfAttribute
case object DW_AT_artificial extends DwarfAttribute
case object DW_AT_base_types extends DwarfAttribute
case object DW_AT_frame_base extends DwarfAttribute
case object DW_AT_friend extends DwarfAttribute
case object DW_AT_identifier_case extends DwarfAttribute
case object DW_AT_macro_info extends DwarfAttribute
case object DW_AT_namelist_item extends DwarfAttribute
case object DW_AT_priority extends DwarfAttribute
case object DW_AT_segment extends DwarfAttribute
case object DW_AT_specification extends DwarfAttribute
case object DW_AT_static_link extends DwarfAttribute
/**
 * Resolved from 0x49. Because the result is a case object, callers can test for it with a plain
 * pattern match or `==` and need no extra field inspection.
 */
case object DW_AT_type extends DwarfAttribute
case object DW_AT_use_location extends DwarfAttribute
case object DW_AT_ranges extends DwarfAttribute
case object DW_AT_trampoline extends DwarfAttribute
case object DW_AT_call_column extends DwarfAttribute
case object DW_AT_call_file extends DwarfAttribute
case object DW_AT_call_line extends DwarfAttribute
case object DW_AT_description extends DwarfAttribute
case object DW_AT_binary_scale extends DwarfAttribute
case object DW_AT_decimal_scale extends DwarfAttribute
case object DW_AT_small extends DwarfAttribute
case object DW_AT_decimal_sign extends DwarfAttribute
case object DW_AT_digit_count extends DwarfAttribute
case object DW_AT_picture_string extends DwarfAttribute
case object DW_AT_mutable extends DwarfAttribute
case object DW_AT_threads_scaled extends DwarfAttribute
case object DW_AT_explicit extends DwarfAttribute
case object DW_AT_object_pointer extends DwarfAttribute
case object DW_AT_endianity extends DwarfAttribute
case object DW_AT_elemental extends DwarfAttribute
case object DW_AT_pure extends DwarfAttribute
case object DW_AT_recursive extends DwarfAttribute
case object DW_AT_signature extends DwarfAttribute
case object DW_AT_call_value extends DwarfAttribute
case object DW_AT_call_origin extends DwarfAttribute
case object DW_AT_call_parameter extends DwarfAttribute
case object DW_AT_call_pc extends DwarfAttribute
case object DW_AT_call_tail_call extends DwarfAttribute
case object DW_AT_call_target extends DwarfAttribute
case object DW_AT_call_target_clobbered extends DwarfAttribute
case object DW_AT_call_data_location extends DwarfAttribute
case object DW_AT_call_data_value extends DwarfAttribute
case object DW_AT_noreturn extends DwarfAttribute
case object DW_AT_alignment extends DwarfAttribute
case object DW_AT_export_symbols extends DwarfAttribute
case object DW_AT_deleted extends DwarfAttribute
case object DW_AT_defaulted extends DwarfAttribute
/**
 * Mapped from 0x8c, the highest code before the jump to 0x2000; every code from 0x8d up to 0x1fff
 * falls outside the map and becomes an error.
 */
case object DW_AT_loclists_base extends DwarfAttribute
/**
 * Only the exact code 0x2000 produces this object; it is not a catch-all for larger codes.
 */
case object DW_AT_lo_user extends DwarfAttribute
/**
 * This object and the following GNU ones resolve from codes inside 0x2000 to 0x3fff (0x2113,
 * 0x2117, 0x2134, 0x2135). Each is a separate exact key, so neighbouring codes such as 0x2114
 * still fail to resolve.
 */
case object DW_AT_GNU_call_site_target extends DwarfAttribute
case object DW_AT_GNU_all_call_sites extends DwarfAttribute
case object DW_AT_GNU_pubnames extends DwarfAttribute
/**
 * Paired with 0x2135 in the map. It is the last object declared in the file, but the map, not
 * declaration order, decides which code yields it.
 */
case object DW_AT_GNU_pubtypes extends DwarfAttribute
