package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures.{DW_END_default, DW_TAG_formal_parameter, _}
import com.ralvinix.debugger.process.InfoProcess._
import com.ralvinix.debugger.process.structures._
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, InfoCode}
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge._
import scalaz.{-\/, \/-}

object VariableProcess extends Process {
  /**
    *
    * @param dwarf Dwarf of the ELF file of the DPU program containing .debug_info and .debug_abbrev sections
    */
  override private[process] def process(dwarf: Dwarf, context: DebugContext): Challenge[ProcessingError, DebugContext] = {
    // The fold stops at the first error, so one bad node fails the whole pass. Data objects are
    // appended in the iteration order of dwarf.info.
    dwarf.info.foldLeft(context.asSuccess[ProcessingError])(
      (acc, idInfoAssociation) => for {
        currentContext <- acc
        // The tag comes from the abbreviation declared for the node, not from the node itself.
        // None means the node is not a data object and leaves the context unchanged.
        newDataObjectOption <- extractDataObject(dwarf.abbreviations(idInfoAssociation._2.abbrevCode).tag, dwarf, idInfoAssociation._2, dwarf.locationLists)
        updatedContext = newDataObjectOption match {
          case Some(newDataObject) => currentContext.copy(dataObjects = currentContext.dataObjects :+ newDataObject)
          case None => currentContext
        }
      } yield updatedContext
    )
  }

  /**
    * Entry point of the variable parser. It will therefore parse the following tags:
    * - variables,
    * - formal parameters,
    * - constants, which are reported as unexpected.
    *
    * @param tag           DWARF tag of the element to parse
    * @param locationLists location lists used to parse the location attribute
    * @return a challenge, containing either:
    *         - the data object built from the info node, if any,
    *         - an error.
    */
  private def extractDataObject(
                         tag: DwarfTag,
                         dwarf: Dwarf,
                         info: Info,
                         locationLists: Map[Int, Map[Int, LocationListInProgress]],
                       ): Challenge[ProcessingError, Option[DataObjectInProgress]] = {
    tag match {
      case DW_TAG_variable =>
        for {
          variableAttributes <- fetchVariableAttributes(info, locationLists)
          variableAttributesWithAbstractOrigin <- updateVariableAttributesWithAbstractOrigin(dwarf, info, locationLists, variableAttributes)
          // A variable with a specification becomes a SpecificationVariable whose type stays
          // optional. Its missing attributes are expected to come from the specified declaration
          // later.
          result = variableAttributesWithAbstractOrigin.specification match {
            case Some(specificationOffset) => new SpecificationVariable(
              InfoCode(info.code),
              variableAttributesWithAbstractOrigin.name,
              variableAttributesWithAbstractOrigin.isExternal,
              variableAttributesWithAbstractOrigin.declaration,
              variableAttributesWithAbstractOrigin.location,
              variableAttributesWithAbstractOrigin.typeRef.map(OffsetReference(_, info.sectionNo)),
              variableAttributesWithAbstractOrigin.constValue,
              variableAttributesWithAbstractOrigin.scope,
              variableAttributesWithAbstractOrigin.endianity,
              OffsetReference(specificationOffset, info.sectionNo),
              info.father.map(InfoCode(_)),
            )
            // Without a specification, a type is required after merging with the abstract origin.
            // If neither node carries DW_AT_type, typeRef.get throws instead of returning an
            // error.
            case None => new VariableInProgress(
              InfoCode(info.code),
              variableAttributesWithAbstractOrigin.name,
              variableAttributesWithAbstractOrigin.isExternal,
              variableAttributesWithAbstractOrigin.declaration,
              variableAttributesWithAbstractOrigin.location,
              OffsetReference(variableAttributesWithAbstractOrigin.typeRef.get, info.sectionNo),
              variableAttributesWithAbstractOrigin.constValue,
              variableAttributesWithAbstractOrigin.scope,
              variableAttributesWithAbstractOrigin.endianity,
              info.father.map(InfoCode(_)),
            )
          }
        } yield Some(result)

      case DW_TAG_formal_parameter =>
        for {
          formalParameterAttributes <- fetchFormalParameterAttributes(info, locationLists)
          formalParameterAttributesWithAbstractOrigin <- updateFormalParameterAttributesWithAbstractOrigin(dwarf, info, locationLists, formalParameterAttributes)
          // Parameters without a name, from the node or its origin, get an empty string. Variables
          // keep the name as an Option.
          result = ParameterInProgress(
            InfoCode(info.code),
            formalParameterAttributesWithAbstractOrigin.name getOrElse "",
            formalParameterAttributesWithAbstractOrigin.declaration,
            formalParameterAttributesWithAbstractOrigin.location,
            OffsetReference(formalParameterAttributesWithAbstractOrigin.typeRef.get, info.sectionNo),
            formalParameterAttributesWithAbstractOrigin.isVariable,
            formalParameterAttributesWithAbstractOrigin.isOptional,
            formalParameterAttributesWithAbstractOrigin.constValue,
            formalParameterAttributesWithAbstractOrigin.scope,
            formalParameterAttributesWithAbstractOrigin.endianity,
          )
        } yield Some(result)

      // Constants are reported as an error rather than skipped, which aborts the whole fold in
      // process.
      case DW_TAG_constant =>
        UnexpectedTagError(tag, info).asError

      // Any other tag is not a data object and yields no entry.
      case _ =>
        None.asSuccess
    }

  }

  /**
    * Update the variable attribute set according to the abstract origin, if there is some abstract origin stored to the variable.
    */
  private def updateVariableAttributesWithAbstractOrigin(
                                                          dwarf: Dwarf,
                                                          info: Info,
                                                          locationLists: Map[Int, Map[Int, LocationListInProgress]],
                                                          attributes: VariableAttributes
                                                        ): Challenge[ProcessingError, VariableAttributes] = {
    attributes.abstractOrigin match {
      case None => attributes.asSuccess
      case Some(abstractOrigin) =>
        // The origin offset is resolved in the section of the referring node. Only one level is
        // followed: the origin's own abstract origin is read but never resolved.
        fetchVariableAbstractOrigin(dwarf, OffsetReference(abstractOrigin, info.sectionNo), locationLists) match {
          // The error is returned unchanged, so an unresolvable origin fails the variable and the
          // whole pass.
          case error @ -\/(_) => error
          case \/-(abstractOriginAttributes) =>
            // The node's own attributes win and the origin only fills gaps. Boolean flags are
            // ORed, so either side can set them. An endianity of DW_END_default counts as unset.
            // The node keeps its own abstractOrigin, not the origin's.
            VariableAttributes(
              attributes.declaration getOrElse abstractOriginAttributes.declaration,
              attributes.abstractOrigin,
              attributes.constValue orElse abstractOriginAttributes.constValue,
              attributes.isDeclaration || abstractOriginAttributes.isDeclaration,
              if (attributes.endianity == DW_END_default) abstractOriginAttributes.endianity else attributes.endianity,
              attributes.isExternal || abstractOriginAttributes.isExternal,
              attributes.location orElse abstractOriginAttributes.location,
              attributes.name orElse abstractOriginAttributes.name,
              attributes.specification orElse abstractOriginAttributes.specification,
              attributes.scope orElse abstractOriginAttributes.scope,
              attributes.typeRef orElse abstractOriginAttributes.typeRef,
            ).asSuccess
        }
    }
  }

  /**
    * Fetch a variable's abstract origin.
    * Note: same logic as fetchFormalParameterAbstractOrigin.
    *
    * @param dwarf               Dwarf of the ELF file of the DPU program containing .debug_info and .debug_abbrev sections
    */
  private def fetchVariableAbstractOrigin(
                                   dwarf: Dwarf,
                                   abstractOriginOffset: OffsetReference,
                                   locationLists: Map[Int, Map[Int, LocationListInProgress]],
                                 ): Challenge[ProcessingError, VariableAttributes] = {
    // The offset index is rebuilt on every lookup, costing a full pass over dwarf.info per
    // abstract origin. Keys pair the absolute offset with the section number, so equal offsets in
    // different sections do not collide.
    val offsetToInfo = dwarf.info.map( e => (OffsetReference(e._2.offset.toAbsoluteFromBeginningOfInfoSubsection, e._2.sectionNo), e._2))

    offsetToInfo.get(abstractOriginOffset) match {
      // An offset that matches no node is an error, not a silent fallback to the unmerged
      // attributes.
      case None => UnknownOffsetReferenceError(abstractOriginOffset.ref).asError
      case Some(abstractOriginInfo) => fetchVariableAttributes(abstractOriginInfo, locationLists)
    }
  }

  /**
    * Intermediary structure to hold attributes common to variables.
    */
  case class VariableAttributes(
                                 declaration: Declaration,
                                 abstractOrigin: Option[Int],
                                 constValue: Option[InfoValue],
                                 isDeclaration: Boolean,
                                 endianity: DwarfEndianity,
                                 isExternal: Boolean,
                                 location: Option[LocationInProgess],
                                 name: Option[String],
                                 specification: Option[Int],
                                 scope: Option[Int],
                                 typeRef: Option[Int],
                               )

  /**
    * Fetch all the attribute shared by variable from a valid info node.
    * Note: counterpart of fetchFormalParameterAttributes.
    *
    * @param info         from which the attribute set will be parsed
    * @param locationLists necessary to parse the location attribute
    * @return a challenge, containing either (on the success side):
    *         - the variable's attribute set,
    *         or (on the failure side) the error raised while reading one of the attributes.
    */
  private def fetchVariableAttributes(info: Info, locationLists: Map[Int, Map[Int, LocationListInProgress]]): Challenge[ProcessingError, VariableAttributes] = {
    // Each getter can fail, and the first failing attribute ends the comprehension with its error.
    for {
      declaration <- getDeclaration(info)
      abstractOrigin <- getOptionalAbstractOrigin(info)
      constValue <- getOptionalConstValue(info)
      // Flags are read with = because they cannot fail. An absent flag is false.
      isDeclaration = InfoProcess.isDeclaration(info)
      endianity <- getOptionalEndianity(info)
      isExternal = InfoProcess.isExternal(info)
      location <- getOptionalLocation(info, locationLists)
      name <- getOptionalName(info)
      // Only the offset is kept here. Resolving the specification is left to the
      // SpecificationVariable built from it.
      specification <- getOptionalSpecificationRef(info)
      scope <- getOptionalScope(info)
      typeRef <- getOptionalTypeReference(info)
    } yield VariableAttributes(
      declaration,
      abstractOrigin,
      constValue,
      isDeclaration,
      endianity,
      isExternal,
      location,
      name,
      specification,
      scope,
      typeRef,
    )
  }

  /**
    * Intermediary structure to hold attributes common to formal parameters.
    */
  case class FormalParameterAttributes(
                                       declaration: Declaration,
                                       abstractOrigin: Option[Int],
                                       constValue: Option[InfoValue],
                                       endianity: DwarfEndianity,
                                       location: Option[LocationInProgess],
                                       name: Option[String],
                                       scope: Option[Int],
                                       typeRef: Option[Int],
                                       isVariable: Boolean,
                                       isOptional: Boolean,
                                     )

  /**
    * Update the parameter attribute set according to the abstract origin, if there is some abstract origin stored to the parameter.
    */
  private def updateFormalParameterAttributesWithAbstractOrigin(
                                                     dwarf: Dwarf,
                                                     info: Info,
                                                     locationLists: Map[Int, Map[Int, LocationListInProgress]],
                                                     attributes: FormalParameterAttributes
                                                   ): Challenge[ProcessingError, FormalParameterAttributes] = {
    attributes.abstractOrigin match {
      case None => attributes.asSuccess
      case Some(abstractOrigin) =>
        // Same single-level, same-section resolution as for variables.
        fetchFormalParameterAbstractOrigin(dwarf, OffsetReference(abstractOrigin, info.sectionNo), locationLists) match {
          case error @ -\/(_) => error
          case \/-(abstractOriginAttributes) =>
            // Same precedence as for variables: own values first, the origin for gaps, flags ORed,
            // default endianity treated as unset. Parameters carry no isDeclaration, isExternal or
            // specification.
            FormalParameterAttributes(
              attributes.declaration getOrElse abstractOriginAttributes.declaration,
              attributes.abstractOrigin,
              attributes.constValue orElse abstractOriginAttributes.constValue,
              if (attributes.endianity == DW_END_default) abstractOriginAttributes.endianity else attributes.endianity,
              attributes.location orElse abstractOriginAttributes.location,
              attributes.name orElse abstractOriginAttributes.name,
              attributes.scope orElse abstractOriginAttributes.scope,
              attributes.typeRef orElse abstractOriginAttributes.typeRef,
              attributes.isVariable || abstractOriginAttributes.isVariable,
              attributes.isOptional || abstractOriginAttributes.isOptional,
            ).asSuccess
        }
    }
  }

  /**
    * Fetch a parameters's abstract origin.
    * Note: same logic as fetchVariableAbstractOrigin.
    *
    * @param dwarf               Dwarf of the ELF file of the DPU program containing .debug_info and .debug_abbrev sections
    */
  private def fetchFormalParameterAbstractOrigin(
                                          dwarf: Dwarf,
                                          abstractOriginOffset: OffsetReference,
                                          locationLists: Map[Int, Map[Int, LocationListInProgress]],
                                        ): Challenge[ProcessingError, FormalParameterAttributes] = {
    // Same index as in fetchVariableAbstractOrigin, rebuilt on every lookup.
    val offsetToInfo = dwarf.info.map( e => (OffsetReference(e._2.offset.toAbsoluteFromBeginningOfInfoSubsection, e._2.sectionNo), e._2))

    offsetToInfo.get(abstractOriginOffset) match {
      case None => UnknownOffsetReferenceError(abstractOriginOffset.ref).asError
      case Some(abstractOriginInfo) => fetchFormalParameterAttributes(abstractOriginInfo, locationLists)
    }
  }

  /**
    * Fetch all the attribute shared by parameters from a valid info node.
    * Note: counterpart of fetchVariableAttributes.
    *
    * @param info         from which the attribute set will be parsed
    * @param locationLists necessary to parse the location attribute
    * @return a challenge, containing either (on the success side):
    *         - the parameter's attribute set,
    *         or (on the failure side) the error raised while reading one of the attributes.
    */
  private def fetchFormalParameterAttributes(info: Info, locationLists: Map[Int, Map[Int, LocationListInProgress]]): Challenge[ProcessingError, FormalParameterAttributes] = {
    for {
      declaration <- getDeclaration(info)
      abstractOrigin <- getOptionalAbstractOrigin(info)
      constValue <- getOptionalConstValue(info)
      endianity <- getOptionalEndianity(info)
      // isOptional and isVariable cannot fail, so they are bound with = and default to false when
      // absent.
      isOptional = InfoProcess.isOptional(info)
      location <- getOptionalLocation(info, locationLists)
      name <- getOptionalName(info)
      scope <- getOptionalScope(info)
      typeRef <- getOptionalTypeReference(info)
      isVariable = InfoProcess.isVariableParameter(info)
    } yield FormalParameterAttributes(
      declaration,
      abstractOrigin,
      constValue,
      endianity,
      location,
      name,
      scope,
      typeRef,
      isVariable,
      isOptional,
    )
  }
}
