/*
 * Merges the entries parsed from a DWARF file into finished debug information: types, scoped data,
 * global variables, scopes and source-line data. process first maps every info entry's absolute
 * offset and section to its InfoCode, because cross-references inside the in-progress entries are
 * offsets and each lookup goes through that map. The stages then run in a fixed order: types
 * first, then data objects, which look their types up in the resolved type map, then scopes, which
 * pull their variables from the resolved scoped data. Each stage is a fold over a Challenge that
 * stops at the first error. DWARF location expressions are translated from operation stacks into
 * Location values along the way.
 */
package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures._
import com.ralvinix.debugger.process.structures._
import com.ralvinix.dpuservice.commons.entity.debugger._
import com.ralvinix.idioms.Challenges.challenge._
import com.ralvinix.idioms.Challenges.Challenge

import scala.annotation.tailrec
import scalaz.std.option._
import scalaz.syntax.traverse._
import scalaz.{-\/, \/-}

/**
  * This object is used to process and fuse together elements extracted from a DWARF file.
  * Elements in this file are known to be compiler dependent on several aspects:
  *  - Size of a pointer, stored in [[MergingProcess.addressSize]]
  */
object MergingProcess {

  /**
    * The size, in bits, used to represent an address. Equal to the size of a pointer in the language referenced
    * in the DWARF file being processed.
    * TODO: This value must not be hardcoded
    */
  private val addressSize = 32

  /**
   * Challenge values are matched further down as scalaz disjunctions (-\/ for an error, \/- for a
   * value). This alias fixes the error side to ProcessingError so that it can serve as a fold
   * accumulator and as the applicative target of traverse.
   */
  type ProcessingAttempt[A] = Challenge[ProcessingError, A]

  /**
    * Entry point for the processing phase.
    * @param dwarf the raw information extracted from a DWARF file
    * @param context the debugging structures extracted from a DWARF file
    * @return a data structure containing the debug information relative to the parsed binary
    */
  private[process] def process(dwarf : Dwarf, context: DebugContext) : Challenge[ProcessingError, DebugInformation] = {
    // The key of each info entry becomes its InfoCode, indexed by its offset made absolute from
    // the start of the info subsection together with its section number. Because the result is a
    // Map, two entries that yield the same reference keep only one code.
    val offsetToCode : Map[OffsetReference, InfoCode] = dwarf.info
      .map(e => (OffsetReference(e._2.offset.toAbsoluteFromBeginningOfInfoSubsection, e._2.sectionNo), InfoCode(e._1)))

    // Short-circuits on the first failing stage, so the order of the generators is what makes the
    // dependencies work. Data objects need resolvedTypes, and scopes need resolvedScopedData. Data
    // objects are split on isExternal: non-external ones are scoped, external ones are global. The
    // 0 passed as rootScopeStart is not used at the top level, because a root scope takes its own
    // range.first instead.
    for (
      resolvedTypes <- resolveTypes(context.types, offsetToCode);
      resolvedScopedData <- resolveScopedData(context.dataObjects.filterNot(_.isExternal), offsetToCode, resolvedTypes);
      resolvedGlobalData <- resolveGlobalData(context.dataObjects.filter(_.isExternal), offsetToCode, resolvedTypes);
      resolvedContext <- resolveScopes(context.scopes, resolvedScopedData, true, 0);
      sourceLineInfo = SourceLineInformation(context.files, context.sourceLocations)
    ) yield DebugInformation(resolvedContext, resolvedGlobalData, resolvedTypes, sourceLineInfo)
  }

  /**
    * The goal of this method is to fuse (for each type) all the variables and attributes of a type that have been
    * extracted from the debug_info subsection.
    * @param types Complete categorized map about all of the find type information in the debug_info subsection.
    * @param offsetToCode verifies a unique mapping between an [[OffsetReference]] and a
    *                     [[InfoCode]].
    * @return for each type a data structure containing the fused information attributes.
    */
  private def resolveTypes(types: Seq[TypeInProgress],
                           offsetToCode: Map[OffsetReference, InfoCode]): Challenge[ProcessingError, Map[InfoCode, Type]] =
    // Types are folded in ascending code order. Subranges, members, enumerators and struct or
    // union specifications find their parent with getType, so that parent must already be in the
    // accumulated map; otherwise the fold ends in UnknownTypeCodeReferenceError. Typedefs, arrays,
    // modifiers and subroutines store only the raw code of their target, so they may refer to
    // types that come later.
    types.sortBy(_.code.code).foldLeft(Map[InfoCode, Type]().asSuccess[ProcessingError])(
      (res: ProcessingAttempt[Map[InfoCode, Type]], currentType: TypeInProgress) =>
        for {
          // Once res holds an error, this generator keeps it, so the remaining types are iterated
          // but never processed, and the first error is the result.
          currentTypes <- res;
          // Adding a code that is already present replaces the earlier Type under that code.
          newTypes <- updateTypesWithNewEntry(currentTypes, offsetToCode, currentType)
        } yield newTypes // TODO: log duplicate key additions
    )


  /**
   * Objects are folded in the order given, without sorting. A SpecificationVariable finds its
   * declaration in the map built so far, so the declaration must appear earlier in the sequence or
   * the fold fails.
   */
  private def resolveScopedData(objects: Seq[DataObjectInProgress],
                                offsetToCode: Map[OffsetReference, InfoCode], resolvedTypes: Map[InfoCode, Type]):
  Challenge[ProcessingError, Map[InfoCode, DataObject]] = {
    objects.foldLeft(Map[InfoCode, DataObject]().asSuccess[ProcessingError])(
      (res: ProcessingAttempt[Map[InfoCode, DataObject]], data: DataObjectInProgress) =>
        for {
          currentData <- res;
          newData <- updateScopedDataWithNewEntry(currentData, offsetToCode, data, resolvedTypes)
        } yield newData
    )
  }

  /**
   * Works the same way as resolveScopedData, but keyed GlobalVariable values are collected and the
   * keys are then dropped. The order of the returned Seq follows the Map's iteration order, not
   * the input order.
   */
  private def resolveGlobalData(objects: Seq[DataObjectInProgress],
                                offsetToCode: Map[OffsetReference, InfoCode], resolvedTypes: Map[InfoCode, Type]):
  Challenge[ProcessingError, Seq[GlobalVariable]] = {
    objects.foldLeft(Map[InfoCode, GlobalVariable]().asSuccess[ProcessingError])(
      (res: ProcessingAttempt[Map[InfoCode, GlobalVariable]], data: DataObjectInProgress) =>
        for {
          currentData <- res;
          newData <- updateGlobalDataWithNewEntry(currentData, offsetToCode, data, resolvedTypes)
        } yield newData
    ).map(_.values.toSeq)
  }

  /**
   * Resolves every scope in the map, recursing into nested scopes. At the root level each scope
   * uses the first address of its own range as the start. Deeper levels pass the root's start down
   * unchanged, so a root range starting at 0x1000 gives 0x1000 to its children and grandchildren
   * alike.
   */
  private def resolveScopes ( rangeToScope : Map[InstructionRange, ScopeInProgress],
                              resolvedScopedData : Map[InfoCode, DataObject], isRootScope : Boolean, rootScopeStart : InstructionAddress)
  : Challenge[ProcessingError, Map[InstructionRange, Scope]] =
    rangeToScope.foldLeft(Map[InstructionRange, Scope]().asSuccess[ProcessingError])(
      (res: ProcessingAttempt[Map[InstructionRange, Scope]], entry: (InstructionRange, ScopeInProgress)) =>
        entry match {
          // The map iterates over distinct ranges, so each range gets exactly one resolved Scope.
          case (range: InstructionRange, scope: ScopeInProgress) =>
            for (
              currentScopes <- res;
              // Do not modify start address in case of root scope
              resolvedScope <- resolveScope(scope,resolvedScopedData, if(isRootScope) range.first else rootScopeStart)
            ) yield currentScopes + (range -> resolvedScope) // todo log key override
        }
    )

  /**
    * Utility function to merge types, it will fuse information from a given type in progress into the complete
    * types map.
    * @param currentTypes map of types already completed
    * @param offsetToCode verifies a unique mapping between an [[OffsetReference]] and a
    *                     [[InfoCode]]. Necessary for [[OffsetReference]].
    * @param newType current [[TypeInProgress]] received.
    * @return a challenge container with either the [[ProcessingError]] that made
    *         impossible the fusion, of a new Map like currentTypes but containing the new type.
    */
  private def updateTypesWithNewEntry(currentTypes: Map[InfoCode, Type],
                                      offsetToCode: Map[OffsetReference, InfoCode],
                                      newType: TypeInProgress) : Challenge[ProcessingError, Map[InfoCode, Type]] = {
    // Dispatches on the kind of in-progress entry. Pointers get the suffix "*" and a size of
    // addressSize, which is 32. Const and volatile get a prefix with a trailing space. Restrict
    // gets the suffix "restrict". Only pointers carry a size.
    newType match {
      case progress: PointerTypeInProgress => updateTypesWithModifier(progress, "", "*", Some(addressSize), offsetToCode, currentTypes)
      case progress: ConstTypeInProgress => updateTypesWithModifier(progress, "const ", "", None, offsetToCode, currentTypes)
      case progress: VolatileTypeInProgress => updateTypesWithModifier(progress, "volatile ", "", None, offsetToCode, currentTypes)
      case progress: RestrictTypeInProgress => updateTypesWithModifier(progress, "", "restrict", None, offsetToCode, currentTypes)

      // A base type has no references, so it is stored directly and never fails.
      case progress: BaseTypeInProgress =>
        (currentTypes + (progress.code -> BasicType(progress.code, progress.name, progress.declaration, progress.size)))
          .asSuccess[ProcessingError]

      // A typedef stores only the raw code of the named type, not the Type itself. This is why the
      // target does not need to be resolved before the typedef.
      case progress: TypedefTypeInProgress => progress.namedType match {
        case Some(namedTypeRef) => getCode(namedTypeRef, offsetToCode)
          .map(typeCode => currentTypes + (progress.code -> TypedefType(progress.code, progress.name,
            progress.declaration, typeCode.code)))
        case None => ??? // TODO: not supported for now.
      }

      // An array starts with no dimensions. Each later subrange under the array's code appends one
      // dimension.
      case progress: ArrayTypeInProgress => getCode(progress.elementType, offsetToCode)
            .map(typeCode => currentTypes + (progress.code -> ArrayType(progress.code, progress.name,
              progress.declaration, progress.size, typeCode.code, Seq[Dimension]())))

      // The subrange is not stored under its own code. It rewrites its parent array instead. For
      // int a[3][4], subranges with counts 3 and 4 leave the dimensions as Seq(Dimension(3),
      // Dimension(4)). A count of None becomes a dimension of 1.
      case progress: SubrangeInProgress => getType(progress.fatherCode, currentTypes)
        .flatMap(arrayType => updateTypesWithArrayDimensionType(currentTypes, progress.fatherCode, arrayType, progress.count))

      // Members start empty and are appended by later member entries. A missing name becomes "".
      case progress: StructureTypeInProgress =>
        (currentTypes + (progress.code -> StructureType(progress.code, progress.name.getOrElse(""),
          progress.declaration, progress.size, Seq()))).asSuccess[ProcessingError]

      // A declaration-only structure has no known size, so its size is 0 until a specification
      // supplies one.
      case progress: StructureDeclarationTypeInProgress =>
        (currentTypes + (progress.code -> StructureType(progress.code, progress.name.getOrElse(""),
          progress.declaration, 0,
          Seq()))).asSuccess[ProcessingError]

      // A specification rewrites the structure it references, under that structure's code, not its
      // own. For example, a declaration stored with size 0 and a specification with size 8 leave
      // the struct with size 8. The name and size are replaced only when the specification has
      // them.
      case progress: StructureSpecificationTypeInProgress =>
        for (
          typeCode <- getCode(progress.structRef, offsetToCode);
          structType <- getType(typeCode, currentTypes);
          newTypes <- updateTypesWithStructSpecificationType(currentTypes, progress.name, progress.size, typeCode, structType)
        ) yield newTypes

      // Unions mirror structures: the full form carries a size, the declaration form gets size 0,
      // and a specification overwrites the referenced union.
      case progress: UnionTypeInProgress =>
        (currentTypes + (progress.code -> UnionType(progress.code, progress.name.getOrElse(""),
          progress.declaration, progress.size, Seq()))).asSuccess[ProcessingError]

      case progress: UnionDeclarationTypeInProgress =>
        (currentTypes + (progress.code -> UnionType(progress.code, progress.name.getOrElse(""),
          progress.declaration, 0,
          Seq()))).asSuccess[ProcessingError]

      case progress: UnionSpecificationTypeInProgress =>
        for (
          typeCode <- getCode(progress.unionRef, offsetToCode);
          unionType <- getType(typeCode, currentTypes);
          newTypes <- updateTypesWithUnionSpecificationType(currentTypes, progress.name, progress.size, typeCode, unionType)
        ) yield newTypes

      // The parent must already be resolved and must be a struct or union, and the member type
      // must have a known offset. The member's code is appended to the parent's members. The
      // Member itself is also stored in the type map under its own code.
      case progress: MemberTypeInProgress =>
        for (
          father <- getType(progress.fatherCode, currentTypes);
          typeCode <- getCode(progress.typeRef, offsetToCode);
          member = Member(progress.code, progress.name.getOrElse(""), progress.declaration, progress.location,
            progress.offsetInBits, progress.specificSizeInBits, typeCode.code);
          updatedTypes <- updateTypesWithMemberOfStructuralType(currentTypes, progress.fatherCode, father, progress.code)
        ) yield updatedTypes + (progress.code -> member)

      case progress: EnumerationTypeInProgress =>
        (currentTypes + (progress.code -> EnumerationType(progress.code, progress.name.getOrElse(""),
          progress.declaration, progress.size, Map()))).asSuccess[ProcessingError]

      // An enumerator is not stored under a code of its own. It is added to its parent
      // enumeration's map of enumerators, keyed by the enumerator's code, so a repeated code
      // replaces the earlier enumerator.
      case progress: EnumeratorTypeInProgress =>
        val enumerator = Enumerator(progress.name, progress.enumCode)
        for (
          tpe <- getType(progress.fatherCode, currentTypes);
          updatedTypes <- updateTypesWithMemberOfEnumType(currentTypes, progress.fatherCode, tpe, enumerator)
        ) yield updatedTypes

      // traverseU turns an optional return reference into an optional code. An absent reference
      // stays None, while a present but unknown one fails the whole entry.
      case progress: SubroutineTypeInProgress =>
        for (returnType <- progress.returnTypeRef.traverseU(ref => getCode(ref, offsetToCode)))
          yield currentTypes + (progress.code -> Subroutine(progress.code, progress.name.getOrElse(""), progress.declaration, returnType))
    }
  }

  /**
   * With a target, the modifier keeps its own name, prefix and suffix, plus the target's raw code.
   * With no target, the name defaults to prefix + "void" + suffix, so an unnamed pointer is
   * "void*" and a const is "const void". In that case prefix and suffix are cleared and the target
   * code is -1.
   */
  private def updateTypesWithModifier(modifierType : ModifiedTypeInProgress, prefix : String, suffix : String, size : Option[Int],
                                      offsetToCode : Map[OffsetReference, InfoCode], currentTypes: Map[InfoCode, Type])
                                      : Challenge[ProcessingError, Map[InfoCode, Type]] = {
    // Traversing the optional reference fails the whole update when a reference is present but
    // absent from offsetToCode.
    modifierType.typeRef.traverse[ProcessingAttempt, InfoCode](ref => getCode(ref, offsetToCode)) map {
      case Some(typeCode : InfoCode) =>
        currentTypes + (modifierType.code -> ModifiedType(modifierType.code, modifierType.name, prefix, suffix,
          modifierType.declaration, size, typeCode.code))
      case None =>
        currentTypes + (modifierType.code -> ModifiedType(modifierType.code,
          modifierType.name.orElse(Some(prefix + "void" + suffix)), "", "", modifierType.declaration, size, -1)) // TODO -1 : in this case it is a void*, see if we need to do something.
    }
  }

  /**
   * The error carries the raw reference value.
   */
  private def getCode(ref: OffsetReference, codes: Map[OffsetReference, InfoCode]): Challenge[UnknownOffsetReferenceError, InfoCode] = {
    // The error is typed narrowly as UnknownOffsetReferenceError so that callers can mix it with
    // other ProcessingError results in a single for-comprehension.
    codes.get(ref) match {
      case Some(knownCode) => knownCode.asSuccess[UnknownOffsetReferenceError]
      case None => UnknownOffsetReferenceError(ref.ref).asError[InfoCode]
    }
  }

  /**
   * A code absent from the map is reported with its raw integer value.
   */
  private def getType(typeCode: InfoCode, types: Map[InfoCode, Type]): Challenge[UnknownTypeCodeReferenceError, Type] = {
    types.get(typeCode) match {
      case Some(knownType) => knownType.asSuccess[UnknownTypeCodeReferenceError]
      case None => UnknownTypeCodeReferenceError(typeCode.code).asError[Type]
    }
  }

  /**
   * Only an ArrayType can take a dimension. Any other type found under the parent code gives
   * UnexpectedTypeReferenceError carrying that type.
   */
  private def updateTypesWithArrayDimensionType(types: Map[InfoCode, Type], code: InfoCode, arrayType: Type, count: Option[Int]) = {
    arrayType match {
      case arrayType: ArrayType => (types + (code -> arrayType.copy(dimensions = arrayType.dimensions :+ Dimension(count.getOrElse(1))))).asSuccess
      case tp => UnexpectedTypeReferenceError(tp).asError[Map[InfoCode, Type]]
    }
  }

  /**
   * Builds a new StructureType that keeps the original code, declaration and members, overriding
   * only the name and size when they are given. It is stored back under structRef.
   */
  private def updateTypesWithStructSpecificationType(types: Map[InfoCode, Type], name: Option[String], size: Option[Int], structRef: InfoCode, structType: Type) = {
    structType match {
      case structType: StructureType => (types + (structRef -> StructureType(structType.code, name.getOrElse(structType.name), structType.declaration, size.getOrElse(structType.size), structType.members))).asSuccess[UnexpectedTypeReferenceError]
      case tp => UnexpectedTypeReferenceError(tp).asError[Map[InfoCode, Type]]
    }
  }

  /**
   * Same as the structure case, applied to a UnionType.
   */
  private def updateTypesWithUnionSpecificationType(types: Map[InfoCode, Type], name: Option[String], size: Option[Int], unionRef: InfoCode, unionType: Type) = {
    unionType match {
      case unionType: UnionType => (types + (unionRef -> UnionType(unionType.code, name.getOrElse(unionType.name), unionType.declaration, size.getOrElse(unionType.size), unionType.members))).asSuccess[UnexpectedTypeReferenceError]
      case tp => UnexpectedTypeReferenceError(tp).asError[Map[InfoCode, Type]]
    }
  }

  /**
   * Member codes are appended, so a parent lists its members in the order they were processed.
   * Only structures and unions accept members.
   */
  private def updateTypesWithMemberOfStructuralType(currentTypes: Map[InfoCode, Type], fatherCode : InfoCode, father: Type, member: InfoCode) : Challenge[UnexpectedTypeReferenceError, Map[InfoCode, Type]] = {
    father match {
      case father: StructureType => (currentTypes + (fatherCode -> father.copy(members = father.members :+ member))).asSuccess[UnexpectedTypeReferenceError]
      case father: UnionType => (currentTypes + (fatherCode -> father.copy(members = father.members :+ member))).asSuccess[UnexpectedTypeReferenceError]
      case tp => UnexpectedTypeReferenceError(tp).asError[Map[InfoCode, Type]]
    }
  }

  /**
   * Adds the enumerator keyed by its code. Any other parent type gives
   * UnexpectedTypeReferenceError.
   */
  private def updateTypesWithMemberOfEnumType(currentTypes: Map[InfoCode, Type], enumCode : InfoCode, enum: Type, enumerator : Enumerator) : Challenge[UnexpectedTypeReferenceError, Map[InfoCode, Type]] = {
    enum match {
      case enum: EnumerationType => (currentTypes + (enumCode -> enum.copy(enumerators = enum.enumerators + (enumerator.code -> enumerator)))).asSuccess[UnexpectedTypeReferenceError]
      case tp => UnexpectedTypeReferenceError(tp).asError[Map[InfoCode, Type]]
    }
  }

  private def updateScopedDataWithNewEntry(currentData: Map[InfoCode, DataObject],
                                           offsetToCode: Map[OffsetReference, InfoCode],
                                           newData: DataObjectInProgress,
                                           resolvedTypes: Map[InfoCode, Type]) = {

    newData match {
      // A specification completes an earlier declaration rather than adding a new entry. The
      // result is stored under the declaration's code, and the specification's own code gets no
      // entry. The declaration must already be a LocalVariable in the map. The type comes from the
      // specification when it has one, and otherwise from the declaration. Endianness and the
      // external flag always come from the specification. The scope falls back to the
      // declaration's scopeOffset.
      case specData: SpecificationVariable =>
        for (
          declCode <- getCode(specData.specRef, offsetToCode);
          declData <- getLocalData(declCode, currentData);
          knownType <- getSpecType(specData.typeRef, offsetToCode, resolvedTypes, declData.declaredType);
          specLocation <- toLocation(specData.location, specData.constValue)
        ) yield {
          // Uses the specification's location when its isDefined reports true, and otherwise keeps
          // the declaration's location.
          val location = if(specLocation.isDefined) specLocation else declData.location
          currentData + (declCode -> LocalVariable(specData.name.getOrElse(declData.name),
          declData.declaration, location, knownType, toEndianess(specData.endianity),
          specData.isExternal, specData.scope.getOrElse(declData.scopeOffset)))
        }
      // A plain variable needs a resolvable type. A missing name becomes "" and a missing scope
      // becomes 0.
      case progress: VariableInProgress => for (
          typeCode <- getCode(progress.typeRef, offsetToCode);
          knownType <- getType(typeCode, resolvedTypes);
          location <- toLocation(progress.location, progress.constValue)
      ) yield currentData + (progress.code -> LocalVariable(progress.name.getOrElse(""),
          progress.declaration, location, knownType, toEndianess(progress.endianity),
          progress.isExternal, progress.scope.getOrElse(0)))

      // Parameters keep their variable and optional flags. Unlike variables, they store no scope.
      case progress: ParameterInProgress => for (
          typeCode <- getCode(progress.typeRef, offsetToCode);
          knownType <- getType(typeCode, resolvedTypes);
          location <- toLocation(progress.location, progress.constValue)
      ) yield currentData + (progress.code -> Parameter(progress.name, progress.declaration, location, knownType,
        toEndianess(progress.endianity), progress.isVariable, progress.isOptional))
    }
  }

  private def updateGlobalDataWithNewEntry(currentData: Map[InfoCode, GlobalVariable],
                                           offsetToCode: Map[OffsetReference, InfoCode],
                                           newData: DataObjectInProgress,
                                           resolvedTypes: Map[InfoCode, Type]) =
    newData match {
      // A global variable resolves its type and location just as a local one does, but it has no
      // scope field.
      case progress: VariableInProgress => for (
        typeCode <- getCode(progress.typeRef, offsetToCode);
        knownType <- getType(typeCode, resolvedTypes);
        location <- toLocation(progress.location, progress.constValue)
      ) yield currentData + (progress.code -> GlobalVariable(progress.name.getOrElse(""), progress.declaration, location,
        knownType, toEndianess(progress.endianity), progress.isExternal))
      // Global specifications merge into the global declaration found under the referenced code,
      // following the same precedence as in the local case: the specification's name, type and
      // location win when present.
      case specData: SpecificationVariable =>
        for (
          declCode <- getCode(specData.specRef, offsetToCode);
          declData <- getGlobalData(declCode, currentData);
          knownType <- getSpecType(specData.typeRef, offsetToCode, resolvedTypes, declData.declaredType);
          specLocation <- toLocation(specData.location, specData.constValue)
        ) yield {
          val location = if(specLocation.isDefined) specLocation else declData.location
          currentData + (declCode -> GlobalVariable(specData.name.getOrElse(declData.name),
          declData.declaration, location, knownType, toEndianess(specData.endianity), specData.isExternal))
        }
      case _ => ???
    }

  private def getSpecType(typeRef: Option[OffsetReference], offsetToCode: Map[OffsetReference, InfoCode],
                          resolvedTypes: Map[InfoCode, Type], declType: Type): Challenge[ProcessingError, Type] = {
    // An explicit type reference in the specification takes precedence. Without one, the
    // declaration's already resolved type is reused.
    typeRef match {
      case Some(ref) =>
        for (
          typeCode <- getCode(ref, offsetToCode);
          knownType <- getType(typeCode, resolvedTypes)
        ) yield knownType
      case None => declType.asSuccess[ProcessingError]
    }
  }

  /**
   * An absent code gives UnknownOffsetReferenceError. A present entry that is not a LocalVariable,
   * such as a Parameter, gives UnexpectedVariableError.
   */
  private def getLocalData(code: InfoCode, data: Map[InfoCode, DataObject]) = {
    data.get(code) match {
      case Some(localData) =>  localData match {
        case local: LocalVariable => local.asSuccess[ProcessingError]
        case other => UnexpectedVariableError(other).asError[LocalVariable]
      }
      case None => UnknownOffsetReferenceError(code.code).asError[LocalVariable]
    }
  }

  private def getGlobalData(code: InfoCode, data: Map[InfoCode, GlobalVariable]) = {
    data.get(code) match {
      case Some(globalData) =>  globalData.asSuccess[ProcessingError]
      case None => UnknownOffsetReferenceError(code.code).asError[GlobalVariable]
    }
  }

  /**
   * Only DW_END_big maps to BigEndian. Every other endianity value falls back to LittleEndian.
   */
  private def toEndianess(endianity: DwarfEndianity): Endianness = {
    if (endianity == DW_END_big) BigEndian else LittleEndian
  }

  /**
   * A constant value takes precedence over any location expression and becomes a Constant holding
   * its bytes. A simple expression is translated once. A location list is translated range by
   * range. With neither, the result is NoLocationAvailable.
   */
  private def toLocation(location: Option[LocationInProgess], constValue: Option[InfoValue]): Challenge[ProcessingError, Location] =
    constValue match {
      case Some(constant: InfoValue) => Constant(constant.toByteArray).asSuccess[ProcessingError]
      case None => location match {
        case Some(location: SimpleLocationInProgess) => translateLocation(location.stack.toList, List[SimpleLocation]())
        case Some(ListLocationInProgess(ranges)) => translateLocationList(ranges)
        case None => NoLocationAvailable.asSuccess[ProcessingError]
      }
    }

  /**
   * Translates each range's expression in turn and stops at the first error. The map it builds has
   * the same ranges as its input.
   */
  private def translateLocationList(ranges: Map[InstructionRange, SimpleLocationInProgess]): Challenge[ProcessingError, ScopedLocation] = {
    def rec(remaining: List[(InstructionRange, SimpleLocationInProgess)],
            result: List[(InstructionRange, GlobalLocation)]): Challenge[ProcessingError, ScopedLocation] =
      remaining match {
        case Nil => ScopedLocation(result.toMap).asSuccess[ProcessingError]
        case (range, location) :: tail => translateLocation(location.stack.toList, List()) match {
          case -\/(error) => -\/(error)
          case \/-(globalLocation) => rec(tail, result :+ (range -> globalLocation))
        }
      }
    rec(ranges.toList, List())
  }

  /**
   * Translates a DWARF operation stack left to right, dropping operations that yield None. For
   * example, [DW_OP_breg5 with -8] gives RegisterBasedAddress(5, -8), and [DW_OP_lit3,
   * DW_OP_stack_value] gives just the constant 3. [DW_OP_addr, DW_OP_GNU_push_tls_address] gives a
   * SequencedLocation of Address and ThreadLocalStorage, in that order.
   */
  @tailrec
  private def translateLocation(locationStack: List[(DwarfOperation, Seq[Long])], buildingLocation: List[SimpleLocation]): Challenge[ProcessingError, GlobalLocation] = {
    locationStack match {
      case ::(head, tail) => translateOperation(head._1, head._2) match {
        case \/-(Some(location)) => translateLocation(tail, buildingLocation :+ location)
        case \/-(None) => translateLocation(tail, buildingLocation)
        case -\/(error) => -\/(error)
      }
      // A single part is returned bare rather than wrapped. Two or more parts become a
      // SequencedLocation, and none yields NoLocationAvailable.
      case Nil => buildingLocation match {
        case head :: Nil => head.asSuccess[ProcessingError]
        case _ :: _ => SequencedLocation(buildingLocation).asSuccess[ProcessingError]
        case Nil => NoLocationAvailable.asSuccess[ProcessingError]
      }
    }
  }

  /**
   * Maps one operation to at most one location part. Operations with an operand read args.head, so
   * an empty args for them throws NoSuchElementException.
   */
  private def translateOperation(op : DwarfOperation, args : Seq[Long]) : Challenge[ProcessingError, Option[SimpleLocation]] = {
    op match {
      // The 1-, 2- and 4-byte constant forms keep only the first 1, 2 or 4 bytes of LongValue's
      // byte array, whatever order that array uses.
      case DW_OP_const1u                              => Some(Constant(LongValue(args.head).toByteArray.take(1))).asSuccess[ProcessingError]
      case DW_OP_const1s                              => Some(Constant(LongValue(args.head).toByteArray.take(1))).asSuccess[ProcessingError]
      case DW_OP_const2u                              => Some(Constant(LongValue(args.head).toByteArray.take(2))).asSuccess[ProcessingError]
      case DW_OP_const2s                              => Some(Constant(LongValue(args.head).toByteArray.take(2))).asSuccess[ProcessingError]
      case DW_OP_const4u                              => Some(Constant(LongValue(args.head).toByteArray.take(4))).asSuccess[ProcessingError]
      case DW_OP_const4s                              => Some(Constant(LongValue(args.head).toByteArray.take(4))).asSuccess[ProcessingError]
      // The 8-byte forms and the LEB forms keep the whole byte array of the value.
      case DW_OP_const8u                              => Some(Constant(LongValue(args.head).toByteArray)).asSuccess[ProcessingError]
      case DW_OP_const8s                              => Some(Constant(LongValue(args.head).toByteArray)).asSuccess[ProcessingError]
      case DW_OP_constu                               => Some(Constant(LongValue(args.head).toByteArray)).asSuccess[ProcessingError]
      case DW_OP_consts                               => Some(Constant(LongValue(args.head).toByteArray)).asSuccess[ProcessingError]
      // The frame-base offset is narrowed with toInt, so an operand outside the Int range wraps
      // around.
      case DW_OP_fbreg                                => Some(StackEntry(args.head.toInt)).asSuccess[ProcessingError]
      // Addresses are narrowed to Int as well.
      case DW_OP_addr                                 => Some(Address(args.head.toInt)).asSuccess[ProcessingError]
      // Both thread-local-storage operations map to the same ThreadLocalStorage marker.
      case DW_OP_form_tls_address                     => Some(ThreadLocalStorage).asSuccess[ProcessingError]
      case DW_OP_GNU_push_tls_address                 => Some(ThreadLocalStorage).asSuccess[ProcessingError]
      // Registers 0 to 23 are mapped directly. Higher register operations reach the default case.
      case DW_OP_reg0                                 => Some(Register(0)).asSuccess[ProcessingError]
      case DW_OP_reg1                                 => Some(Register(1)).asSuccess[ProcessingError]
      case DW_OP_reg2                                 => Some(Register(2)).asSuccess[ProcessingError]
      case DW_OP_reg3                                 => Some(Register(3)).asSuccess[ProcessingError]
      case DW_OP_reg4                                 => Some(Register(4)).asSuccess[ProcessingError]
      case DW_OP_reg5                                 => Some(Register(5)).asSuccess[ProcessingError]
      case DW_OP_reg6                                 => Some(Register(6)).asSuccess[ProcessingError]
      case DW_OP_reg7                                 => Some(Register(7)).asSuccess[ProcessingError]
      case DW_OP_reg8                                 => Some(Register(8)).asSuccess[ProcessingError]
      case DW_OP_reg9                                 => Some(Register(9)).asSuccess[ProcessingError]
      case DW_OP_reg10                                => Some(Register(10)).asSuccess[ProcessingError]
      case DW_OP_reg11                                => Some(Register(11)).asSuccess[ProcessingError]
      case DW_OP_reg12                                => Some(Register(12)).asSuccess[ProcessingError]
      case DW_OP_reg13                                => Some(Register(13)).asSuccess[ProcessingError]
      case DW_OP_reg14                                => Some(Register(14)).asSuccess[ProcessingError]
      case DW_OP_reg15                                => Some(Register(15)).asSuccess[ProcessingError]
      case DW_OP_reg16                                => Some(Register(16)).asSuccess[ProcessingError]
      case DW_OP_reg17                                => Some(Register(17)).asSuccess[ProcessingError]
      case DW_OP_reg18                                => Some(Register(18)).asSuccess[ProcessingError]
      case DW_OP_reg19                                => Some(Register(19)).asSuccess[ProcessingError]
      case DW_OP_reg20                                => Some(Register(20)).asSuccess[ProcessingError]
      case DW_OP_reg21                                => Some(Register(21)).asSuccess[ProcessingError]
      case DW_OP_reg22                                => Some(Register(22)).asSuccess[ProcessingError]
      case DW_OP_reg23                                => Some(Register(23)).asSuccess[ProcessingError]
      // A register-relative address pairs the register number with the signed offset from
      // args.head.
      case DW_OP_breg0                                => Some(RegisterBasedAddress(0, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg1                                => Some(RegisterBasedAddress(1, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg2                                => Some(RegisterBasedAddress(2, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg3                                => Some(RegisterBasedAddress(3, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg4                                => Some(RegisterBasedAddress(4, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg5                                => Some(RegisterBasedAddress(5, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg6                                => Some(RegisterBasedAddress(6, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg7                                => Some(RegisterBasedAddress(7, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg8                                => Some(RegisterBasedAddress(8, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg9                                => Some(RegisterBasedAddress(9, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg10                               => Some(RegisterBasedAddress(10, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg11                               => Some(RegisterBasedAddress(11, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg12                               => Some(RegisterBasedAddress(12, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg13                               => Some(RegisterBasedAddress(13, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg14                               => Some(RegisterBasedAddress(14, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg15                               => Some(RegisterBasedAddress(15, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg16                               => Some(RegisterBasedAddress(16, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg17                               => Some(RegisterBasedAddress(17, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg18                               => Some(RegisterBasedAddress(18, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg19                               => Some(RegisterBasedAddress(19, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg20                               => Some(RegisterBasedAddress(20, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg21                               => Some(RegisterBasedAddress(21, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg22                               => Some(RegisterBasedAddress(22, args.head.toInt)).asSuccess[ProcessingError]
      case DW_OP_breg23                               => Some(RegisterBasedAddress(23, args.head.toInt)).asSuccess[ProcessingError]
      // Each literal operation becomes a one-byte Constant holding its number, 0 through 31.
      case DW_OP_lit0                                 => Some(Constant(Array(0x0.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit1                                 => Some(Constant(Array(0x1.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit2                                 => Some(Constant(Array(0x2.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit3                                 => Some(Constant(Array(0x3.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit4                                 => Some(Constant(Array(0x4.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit5                                 => Some(Constant(Array(0x5.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit6                                 => Some(Constant(Array(0x6.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit7                                 => Some(Constant(Array(0x7.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit8                                 => Some(Constant(Array(0x8.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit9                                 => Some(Constant(Array(0x9.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit10                                => Some(Constant(Array(0xA.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit11                                => Some(Constant(Array(0xB.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit12                                => Some(Constant(Array(0xC.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit13                                => Some(Constant(Array(0xD.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit14                                => Some(Constant(Array(0xE.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit15                                => Some(Constant(Array(0xF.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit16                                => Some(Constant(Array(0x10.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit17                                => Some(Constant(Array(0x11.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit18                                => Some(Constant(Array(0x12.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit19                                => Some(Constant(Array(0x13.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit20                                => Some(Constant(Array(0x14.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit21                                => Some(Constant(Array(0x15.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit22                                => Some(Constant(Array(0x16.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit23                                => Some(Constant(Array(0x17.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit24                                => Some(Constant(Array(0x18.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit25                                => Some(Constant(Array(0x19.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit26                                => Some(Constant(Array(0x1A.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit27                                => Some(Constant(Array(0x1B.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit28                                => Some(Constant(Array(0x1C.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit29                                => Some(Constant(Array(0x1D.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit30                                => Some(Constant(Array(0x1E.toByte))).asSuccess[ProcessingError]
      case DW_OP_lit31                                => Some(Constant(Array(0x1F.toByte))).asSuccess[ProcessingError]
      // A stack-value operation adds no location part, so translateLocation drops it.
      case DW_OP_stack_value                          => None.asSuccess[ProcessingError]
      // Any unhandled operation prints a warning to standard output and yields None. The rest of
      // the expression is still translated, and no error is raised.
      case any                                        =>
        println("Warning: The debugger didn't manage to parse some DWARF information.")
        None.asSuccess[ProcessingError]
    }
  }

  /**
    * @param scope [[ScopeInProgress]] to be resolved and made whole, containing its variables and ranges as
    *              [[InfoCode]].
    *  @param resolvedScopedData Data information for all variables in all scopes. Mapped by [[InfoCode]].
    * @return a challenge container with either the [[ProcessingError]] that made
    *         impossible the fusion, or a tree structure of [[Scope]].
    */
  private def resolveScope(scope: ScopeInProgress,
                           resolvedScopedData: Map[InfoCode, DataObject], rootScopeStart : InstructionAddress) = {
    // Resolves this scope's variables first, then its nested ranges with isRootScope set to false,
    // so each nested level reuses the same rootScopeStart.
    for (
      data <- resolveDataInScope(scope, resolvedScopedData, rootScopeStart);
      // TODO : I put rootScopeStart as it is, as we changed absolute addresses in hierarchy but I'm not sure it is coherent.
      subranges <- resolveScopes(scope.rangeMap, resolvedScopedData, false, rootScopeStart)
    ) yield Scope(scope.name, data, subranges, scope.declaration)
  }

  private def resolveDataInScope(scope: ScopeInProgress,
                                 resolvedScopedData: Map[InfoCode, DataObject], rootScopeStart : InstructionAddress) =
  // Walks the variable codes in order and never fails by itself. A code absent from
  // resolvedScopedData is skipped, and a found object gets its scoped ranges shifted by
  // rootScopeStart.
  scope.variables.foldLeft(Seq[DataObject]().asSuccess[ProcessingError])(
    (res: ProcessingAttempt[Seq[DataObject]], variableCode: InfoCode) =>
      for (
        currentData <- res
      ) yield {
        getIfData(variableCode, resolvedScopedData) match {
          case Some(d) => currentData :+ updateDataLocation(d, rootScopeStart)
          case None => currentData // TODO : Log key not found. (should none or all).
        }
      }
  )

  /**
   * A plain lookup that returns None for an unknown code, so that resolveDataInScope can skip it.
   */
  private def getIfData(code: InfoCode, data: Map[InfoCode, DataObject]): Option[DataObject] = {
    data.get(code)
  }

  // TODO : To verify.
  private def updateDataLocation(data : DataObject, rootScopeStart : InstructionAddress) : DataObject = {
    // Only a ScopedLocation is changed: every range is shifted by rootScopeStart. For example, a
    // range from 0x10 to 0x20 with a start of 0x1000 becomes 0x1010 to 0x1020. The shifted copy
    // goes into the scope only, so resolvedScopedData stays unchanged.
    data.location match {
      case sl : ScopedLocation =>
        val newLocation = ScopedLocation(sl.ranges.map {
          case (range, lo) => (InstructionRange(range.first + rootScopeStart, range.last + rootScopeStart), lo)
        })
        // The match covers GlobalVariable, LocalVariable and Parameter. Any other DataObject with
        // a scoped location would raise a MatchError.
        data match {
          case d : GlobalVariable => d.copy(location = newLocation)
          case d : LocalVariable => d.copy(location = newLocation)
          case d : Parameter => d.copy(location = newLocation)
        }
      // Locations that are not scoped do not depend on instruction ranges, so they are returned as
      // they are.
      case _ => data // Nothing to update
    }
  }
}
