/*
 * Walks the DWARF info entries in order and turns each entry whose tag describes a type into a
 * type record, which is appended to the debug context. process hands the abbreviation table and
 * the entry list to a tail-recursive loop. The loop finds each entry's tag through its
 * abbreviation code and dispatches to one extractor per type tag. Extractors read attributes
 * through InfoProcess helpers, chained in disjunction for-comprehensions, so the first failing
 * read turns the whole entry into a left. References to other entries are kept as OffsetReference
 * values that pair the referenced offset with the entry's section number. An unsupported type tag
 * stops the whole pass with an error, while a tag that is not a type tag is skipped.
 */
package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.debugger.process.InfoProcess._
import com.ralvinix.debugger.process.structures._
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, InfoCode}
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/, \/-}

import scala.annotation.tailrec

object TypeProcess extends Process {

  type Name = String

  /**
   * Lifts a successful extractor result into Some so it fits the Option result of
   * extractPossibleType; a left passes through unchanged.
   */
  private implicit class toSomeOption[+E <: ProcessingError, +S](c: E \/ S) {
    def some: E \/ Some[S] = c.map(Some(_))
  }

  /**
   * Entries are visited in the order dwarf.info yields them, and the types list keeps that order.
   */
  override def process(dwarf: Dwarf, context: DebugContext): \/[ProcessingError, DebugContext] = {
    processStep(dwarf.abbreviations, dwarf.info.toList, context)
  }

  @tailrec
  private def processStep(abbreviations: Map[DwarfAbbreviationId, Abbreviation], info: List[(Int, Info)], context: DebugContext)
  : \/[ProcessingError, DebugContext] = {
    // The recursion is a tail call, so long entry lists do not grow the stack; an empty list
    // returns the context as it stands.
    info match {
      case Nil => context.asSuccess
      case (_, info) :: tail =>
        // Looking up the tag with the Map's apply throws, rather than returning a left, when an
        // entry's abbreviation code is absent from the table.
        extractPossibleType(abbreviations(info.abbrevCode).tag, info) match {
          // The first error ends the walk, and the types collected so far are dropped along with
          // the context.
          case left@(-\/(_)) => left
          case \/-(possibleType) =>
            processStep(abbreviations,
              tail,
              possibleType match {
                // Appending keeps entry order; for example, a base type at entry 1 followed by a
                // pointer at entry 2 gives types [base, pointer].
                case Some(newType) => context.copy(types = context.types :+ newType)
                case None => context
              }
            )
        }
    }
  }

  private def extractPossibleType(tag: DwarfTag, info: Info): \/[ProcessingError, Option[TypeInProgress]] = {
    tag match {
      case `DW_TAG_base_type` => extractBaseType(info).some
      case `DW_TAG_typedef` => extractTypedef(info).some
      case `DW_TAG_array_type` => extractArray(info).some
      // Structures and unions share one builder; only the constructors passed in decide which
      // family of records comes out.
      case `DW_TAG_structure_type` => buildStructuralType(info,
        StructureDeclarationTypeInProgress(_, _, _),
        StructureSpecificationTypeInProgress(_, _, _, _, _),
        StructureTypeInProgress(_, _, _, _)).some
      case `DW_TAG_union_type` => buildStructuralType(info,
        UnionDeclarationTypeInProgress(_, _, _),
        UnionSpecificationTypeInProgress(_, _, _, _, _),
        UnionTypeInProgress(_, _, _, _)).some
      case `DW_TAG_member` => extractMember(info).map(Some(_))
      case `DW_TAG_enumeration_type` => extractEnumeration(info).some
      case `DW_TAG_enumerator` => extractEnumerator(info).some
      case `DW_TAG_subroutine_type` => extractSubroutine(info).some
      case `DW_TAG_pointer_type` => extractPointer(info).some
      case `DW_TAG_const_type` => extractConstant(info).some
      case `DW_TAG_volatile_type` => extractVolatile(info).some
      case `DW_TAG_restrict_type` => extractRestrict(info).some
      case `DW_TAG_subrange_type` => extractSubrange(info).some
      //type tags that are not supported are reported as errors
      case  `DW_TAG_template_alias` | `DW_TAG_file_type` | `DW_TAG_ptr_to_member_type` | `DW_TAG_set_type` |
            `DW_TAG_string_type` | `DW_TAG_condition` | `DW_TAG_variant_part` | `DW_TAG_friend` |
            `DW_TAG_unspecified_type` | `DW_TAG_class_type` | `DW_TAG_interface_type` | `DW_TAG_type_unit` |
            `DW_TAG_rvalue_reference_type` | `DW_TAG_reference_type` | `DW_TAG_packed_type` | `DW_TAG_thrown_type` |
            `DW_TAG_shared_type` =>
        // Carrying the tag and the entry lets the caller report which entry held the unsupported
        // type.
        UnexpectedTagError(tag, info).asError
      //other tags do not describe types
      case _ => None.asSuccess
    }
  }

  /**
   * The count is optional, but info.father.get requires a parent entry and throws when there is
   * none.
   */
  private def extractSubrange(info: Info): \/[ProcessingError, SubrangeInProgress] = {
    for {
      count <- getOptionalCount(info)
    } yield SubrangeInProgress(info.code, count, info.father.get)
  }

  /**
   * Restrict, volatile, const and pointer entries share this shape: name and target are both
   * optional, and an absent target stays None instead of failing.
   */
  private def extractRestrict(info: Info): \/[ProcessingError, RestrictTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      typeRef <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield RestrictTypeInProgress(info.code,
      declaration,
      name,
      typeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      })
  }

  private def extractVolatile(info: Info): \/[ProcessingError, VolatileTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      typeRef <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield VolatileTypeInProgress(info.code,
      declaration,
      name,
      typeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      })
  }

  private def extractConstant(info: Info): \/[ProcessingError, ConstTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      typeRef <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield ConstTypeInProgress(info.code,
      declaration,
      name,
      typeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      })
  }

  private def extractPointer(info: Info): \/[ProcessingError, PointerTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      typeRef <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield PointerTypeInProgress(info.code,
      declaration,
      name,
      typeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      })
  }

  /**
   * isPrototyped is bound with = rather than <-, so it is a plain value that cannot fail the
   * chain.
   */
  private def extractSubroutine(info: Info): \/[ProcessingError, SubroutineTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      returnTypeRef <- getOptionalTypeReference(info)
      isPrototyped = InfoProcess.isPrototyped(info)
      declaration <- getDeclaration(info)
    } yield SubroutineTypeInProgress(info.code,
      declaration,
      name,
      returnTypeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      },
      isPrototyped)
  }

  /**
   * An enumerator must have a name and an integer constant, and it records its parent entry
   * through father.get, which throws when there is no parent.
   */
  private def extractEnumerator(info: Info): \/[ProcessingError, EnumeratorTypeInProgress] = {
    for {
      name <- getName(info)
      value <- getIntegerConstant(info)
      declaration <- getDeclaration(info)
    } yield EnumeratorTypeInProgress(info.code, declaration, name, value, info.father.get)
  }

  /**
   * The size is required, while the underlying type reference is optional.
   */
  private def extractEnumeration(info: Info): \/[ProcessingError, EnumerationTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      size <- getSizeInBits(info)
      underlyingType <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield EnumerationTypeInProgress(info.code,
      declaration,
      name,
      size,
      underlyingType match {
        case Some(ref) =>
          Some(OffsetReference(ref, info.sectionNo))
        case None => None
      }
    )
  }

  /**
   * A member must reference its type; a missing bit offset becomes 0, but a missing bit size stays
   * None.
   */
  private def extractMember(info: Info): \/[ProcessingError, MemberTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      typeRef <- getTypeReference(info)
      memberLocation <- getMemberLocation(info)
      declaration <- getDeclaration(info)
      size <- getOptionalSizeInBits(info)
      // The member also records its parent entry through father.get, which throws when there is no
      // parent.
      offset <- getOptionalOffsetInBits(info)
    } yield MemberTypeInProgress(info.code,
      declaration,
      name,
      OffsetReference(typeRef, info.sectionNo),
      memberLocation,
      offset.getOrElse(0),
      size,
      info.father.get)
  }


  /**
   * The element type is required; ordering, stride and total size may all be absent.
   */
  private def extractArray(info: Info): \/[ProcessingError, ArrayTypeInProgress] = {
    for {
      name <- getOptionalName(info)
      ordering <- getOptionalOrdering(info)
      elementTypeRef <- getTypeReference(info)
      elementSize <- getOptionalStride(info)
      size <- getOptionalSizeInBits(info)
      declaration <- getDeclaration(info)
    } yield ArrayTypeInProgress(info.code,
      declaration,
      name,
      ordering,
      OffsetReference(elementTypeRef, info.sectionNo),
      elementSize,
      size
    )
  }

  /**
   * A typedef needs a name, but its target type may be absent.
   */
  private def extractTypedef(info: Info): \/[ProcessingError, TypedefTypeInProgress] = {
    for {
      name <- getName(info)
      typeRef <- getOptionalTypeReference(info)
      declaration <- getDeclaration(info)
    } yield TypedefTypeInProgress(info.code,
      declaration,
      name,
      typeRef match {
        case Some(ref) => Some(OffsetReference(ref, info.sectionNo))
        case _ => None
      })
  }

  /**
   * A base type needs a name, an encoding and a size, while endianity is optional.
   */
  private def extractBaseType(info: Info): \/[ProcessingError, BaseTypeInProgress] = {
    for {
      name <- getName(info)
      encoding <- getEncoding(info)
      endianity <- getOptionalEndianity(info)
      size <- getSizeInBits(info)
      declaration <- getDeclaration(info)
    } yield BaseTypeInProgress(info.code, declaration, name, encoding, endianity, size)
  }

  //declaration: no byte size, flag declaration
  //specification: byte size, reference to declaration
  //structure: byte size
  private def buildStructuralType(info: Info,
                                  buildDeclaration: (InfoCode, Declaration, Option[Name]) => TypeInProgress,
                                  buildSpecification: (InfoCode,
                                    Declaration,
                                    Option[Name],
                                    Option[Int],
                                    OffsetReference) => TypeInProgress,
                                  buildStructure: (InfoCode, Declaration, Option[Name], Int) => TypeInProgress)
  : \/[ProcessingError, TypeInProgress] = {
    // The declaration flag is checked first, so an entry that is both a declaration and a
    // specification is built as a declaration, and only an entry that is neither reaches the full
    // definition.
    for {
      name <- getOptionalName(info)
      declaration <- getDeclaration(info)
      structureType <-
      if (InfoProcess.isDeclaration(info)) {
        // A declaration takes only the code, the declaration and the name; no size is read, so it
        // cannot fail here.
        buildDeclaration(info.code, declaration, name).asSuccess
      } else if (InfoProcess.isSpecification(info)) {
        extractSpecification(info, buildSpecification, name)
      } else {
        extractStructure(info, buildStructure, name)
      }
    } yield structureType
  }

  /**
   * A full definition must carry a size, so an entry with neither flag and no size yields a left.
   */
  private def extractStructure(info: Info,
                               buildStructure: (InfoCode, Declaration, Option[Name], Int) => TypeInProgress,
                               name: Option[Name])
  : \/[ProcessingError, TypeInProgress] =
    for {
      size <- getSizeInBits(info)
      declaration <- getDeclaration(info)
    } yield buildStructure(info.code, declaration, name, size)

  /**
   * A specification may lack a size, but it must reference its declaration, and that reference is
   * paired with this entry's section number.
   */
  private def extractSpecification(info: Info,
                                   buildSpecification: (InfoCode,
                                     Declaration,
                                     Option[Name],
                                     Option[Int],
                                     OffsetReference) => TypeInProgress,
                                   name: Option[Name])
  : \/[ProcessingError, TypeInProgress] =
    for {
      size <- getOptionalSizeInBits(info)
      structRef <- getSpecificationRef(info)
      declaration <- getDeclaration(info)
    } yield buildSpecification(info.code, declaration, name, size, OffsetReference(structRef, info.sectionNo))

}
