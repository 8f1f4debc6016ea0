/*
 * Models gathered debug information as immutable records. A DebugContext holds scopes keyed by
 * instruction range, global variables, types, data objects, file names by FileId, and source
 * locations. Variables and parameters point at their types through OffsetReference values rather
 * than holding them. Scopes list their variables by InfoCode, so the pieces are joined by lookup.
 * Adding data means building a new context with copy, starting from newContext.
 */
package com.ralvinix.debugger.process.structures

import com.ralvinix.debugger.commons.PrettyPrinter._
import com.ralvinix.debugger.parser.structures.{DwarfEndianity, InfoValue}
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, FileId, InfoCode, InstructionRange, SourceLocation}

object DebugContext {
  /**
   * Empty starting context; the six arguments follow constructor order, with empty maps for scopes
   * and files and empty sequences for the rest.
   */
  def newContext: DebugContext = DebugContext(
    Map(),
    Seq(),
    Seq(),
    Seq(),
    Map(),
    Seq()
  )
}

case class DebugContext(scopes: Map[InstructionRange, ScopeInProgress],
                        globalVariables: Seq[BaseVariableInProgress],
                        types: Seq[TypeInProgress],
                        dataObjects: Seq[DataObjectInProgress],
                        files: Map[FileId, String],
                        sourceLocations: Seq[SourceLocation]) {
  /**
   * Prints only scopes, types and data objects through PrettyPrinter's e interpolator; global
   * variables, files and source locations are left out of the text.
   */
  override def toString: String =
    e"""Context:
        Scopes:
          $scopes
        Types:
          $types
        Data:
          $dataObjects"""

}

/**
 * Sealed, so its only implementations are the three case classes below; code is the same kind of
 * key that ScopeInProgress.variables holds.
 */
sealed trait DataObjectInProgress {
  def code: InfoCode

  def isExternal: Boolean

}

sealed trait BaseVariableInProgress extends DataObjectInProgress {
  def name: Option[String]

  def declaration: Declaration

  def location: Option[LocationInProgess]

  def constValue: Option[InfoValue]

  def scope: Option[Int]

  def endianity: DwarfEndianity

  def fatherCode: Option[InfoCode]
}

/**
 * Here typeRef is required, while SpecificationVariable makes it optional.
 */
case class VariableInProgress(code: InfoCode,
                              name: Option[String],
                              isExternal: Boolean,
                              declaration: Declaration,
                              location: Option[LocationInProgess],
                              typeRef: OffsetReference,
                              constValue: Option[InfoValue],
                              scope: Option[Int],
                              endianity: DwarfEndianity,
                              fatherCode: Option[InfoCode]) extends BaseVariableInProgress

/**
 * Adds an extra OffsetReference, specRef, and may lack its own typeRef.
 */
case class SpecificationVariable(code: InfoCode,
                                 name: Option[String],
                                 isExternal: Boolean,
                                 declaration: Declaration,
                                 location: Option[LocationInProgess],
                                 typeRef: Option[OffsetReference],
                                 constValue: Option[InfoValue],
                                 scope: Option[Int],
                                 endianity: DwarfEndianity,
                                 specRef: OffsetReference,
                                 fatherCode: Option[InfoCode]) extends BaseVariableInProgress

case class ParameterInProgress(code: InfoCode,
                               name: String,
                               declaration: Declaration,
                               location: Option[LocationInProgess],
                               typeRef: OffsetReference,
                               isVariable: Boolean,
                               isOptional: Boolean,
                               constValue: Option[InfoValue],
                               scope: Option[Int],
                               endianity: DwarfEndianity) extends DataObjectInProgress {
  /**
   * A parameter never counts as external, whatever its other fields hold.
   */
  override val isExternal: Boolean = false
}

/**
 * rangeMap nests child scopes by instruction range, so scopes form a tree below
 * DebugContext.scopes.
 */
case class ScopeInProgress(code: InfoCode,
                           declaration: Declaration,
                           name: Option[String],
                           variables: Seq[InfoCode],
                           rangeMap: Map[InstructionRange, ScopeInProgress])
