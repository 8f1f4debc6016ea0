// Stand-in for the maker's shared entity model, which no registry serves: the scope tree built
// from the debug sections, and the queries a debugger makes of it for a PC.
package com.ralvinix.dpuservice.commons.entity.debugger

import scala.annotation.tailrec

/**
 * The top-level ranges are compile units, named after their source file; the ranges inside them
 * are functions and lexical blocks.
 */
case class Scope(name: Option[String], data: Seq[DataObject], rangeMap: Map[InstructionRange, Scope],
                 declaration: Declaration)

case class FunctionInfo(name: String, fileName: String, start: InstructionAddress, end: InstructionAddress,
                        endOfPrologue: InstructionAddress)

case class DebugInformation(scopes: Map[InstructionRange, Scope],
                            globalVariables: Seq[GlobalVariable],
                            types: Map[InfoCode, Type],
                            sourceLineInformation: SourceLineInformation) {

  /**
   * The scopes whose range contains pc, innermost first.
   */
  private def scopesContaining(pc: InstructionAddress): List[(InstructionRange, Scope)] = {
    @tailrec
    def rec(level: Map[InstructionRange, Scope], found: List[(InstructionRange, Scope)]): List[(InstructionRange, Scope)] =
      level.find(_._1.contains(pc.address)) match {
        case Some(entry) => rec(entry._2.rangeMap, entry :: found)
        case None => found
      }

    rec(scopes, Nil)
  }

  def findMostAccurateScopeFor(pc: InstructionAddress): Option[InstructionRange] =
    scopesContaining(pc).headOption.map(_._1)

  def findMostAccurateDeclarationFor(pc: InstructionAddress): Declaration =
    scopesContaining(pc).map(_._2.declaration).collectFirst { case declaration: FileDeclaration => declaration }
      .getOrElse(NoDeclarationAvailable)

  /**
   * The innermost named scope below the top level, with the name of the top-level scope holding it.
   */
  def findEnglobingNamedScopeFor(pc: InstructionAddress): Option[(InstructionRange, Scope, String)] = {
    val containing = scopesContaining(pc)
    containing.dropRight(1).find(_._2.name.isDefined).map { case (range, scope) =>
      (range, scope, containing.last._2.name.getOrElse(""))
    }
  }

  /**
   * The data in scope at pc: that of every scope containing pc, innermost first, then the global
   * variables, less each object that an earlier one of the same name shadows.
   */
  def findDataInScope(pc: InstructionAddress): Seq[DataObject] =
    (scopesContaining(pc).flatMap(_._2.data) ++ globalVariables).distinctBy(_.name)
}
