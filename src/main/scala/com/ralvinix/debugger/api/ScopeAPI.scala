/*
 * Looks up the scope, source file or enclosing function of an instruction address in a
 * DebugInformation, and returns failures as ScopeError values inside a Challenge. Function entries
 * carry their address range and an end-of-prologue address, searched for from the start of the
 * range through BreakpointAPI.fetchNextEndOfPrologue. Each method reads only the context it is
 * given, so calls share no state and may come in any order.
 */
package com.ralvinix.debugger.api

import com.ralvinix.debugger.api.BreakpointAPI.fetchNextEndOfPrologue
import com.ralvinix.debugger.api.ScopeAPI.ScopeError.{NoFileFound, NoScopeFound}
import com.ralvinix.dpuservice.commons.entity.debugger.{DebugInformation, FileDeclaration, FileId, FunctionInfo, InstructionAddress, InstructionRange, NoDeclarationAvailable}
import com.ralvinix.idioms.Challenges.Challenge
import com.ralvinix.idioms.Challenges.challenge.ToChallengeOps

object ScopeAPI {

  /**
   * Sealed, so matches on a ScopeError are checked against the two cases declared below.
   */
  sealed trait ScopeError extends DebuggerError

  object ScopeError {

    case class NoFileFound(instruction: InstructionAddress) extends ScopeError {

      override def get: String = s"No file found for Instruction Address ${instruction.address}"

    }

    case class NoScopeFound(instruction: InstructionAddress) extends ScopeError {

      override def get: String = s"No scope found for Instruction Address ${instruction.address}"

    }

  }

  /**
   * A missing scope becomes NoScopeFound, which keeps the queried address for its message.
   */
  def fetchScopeContaining(context: DebugInformation, instruction: InstructionAddress): Challenge[DebuggerError, InstructionRange] = {
    context.findMostAccurateScopeFor(instruction) match {
      case Some(scope) => scope.asSuccess
      case None        => NoScopeFound(instruction).asError
    }
  }

  def fetchFileContaining(context: DebugInformation, instruction: InstructionAddress): Challenge[DebuggerError, FileId] = {
    context.findMostAccurateDeclarationFor(instruction) match {
      case NoDeclarationAvailable                            => NoFileFound(instruction).asError
      // Only the file of the declaration is used, not its line.
      case FileDeclaration(file, _) => FileId(file).asSuccess
    }
  }

  /**
   * Folds over every top-level scope entry, ignoring its key, and turns each named inner range
   * into a FunctionInfo. The outer scope's name becomes the file name. Results are appended in
   * fold order, so one scope's functions stay together. Unnamed inner ranges are filtered out
   * first, which is why s.name.get cannot fail here.
   */
  def fetchFunctions(context: DebugInformation): List[FunctionInfo] = {
    context.scopes.foldLeft(Nil: List[FunctionInfo])({ case (functions, (_, scope)) =>
      val fileName = scope.name.getOrElse("")
      val functionInfos = scope.rangeMap.filter({ case (_, s) => s.name.isDefined }).map {
        case (r, s) => FunctionInfo(s.name.get, fileName, r.first, r.last, fetchEndOfPrologue(r.first, r, context))
      }
      functions ++ functionInfos
    })
  }

  /**
   * Curried so that callers can fix the context once and map over addresses. parentName fills the
   * same file-name field that fetchFunctions fills from the outer scope.
   */
  def findFunctionForAddress(context: DebugInformation)(instruction: InstructionAddress): Challenge[DebuggerError, FunctionInfo] = {
    context.findEnglobingNamedScopeFor(instruction) match {
      case Some((range, scope, parentName)) => FunctionInfo(scope.name.get, parentName, range.first, range.last, fetchEndOfPrologue(range.first, range, context)).asSuccess
      case None                             => ScopeError.NoScopeFound(instruction).asError
    }
  }

  // Falls back to `from` when no end of prologue is found in the range
  private def fetchEndOfPrologue(from: InstructionAddress, range: InstructionRange, context: DebugInformation): InstructionAddress = {
    fetchNextEndOfPrologue(context, from, range, true)
      .fold(from)(_.address)
  }

}
