/*
 * Answers variable queries at an instruction address from the data objects that findDataInScope
 * reports. One call lists each visible name with its declared type code, and the other returns a
 * single object by name. Both run the scope lookup again on every call.
 */
package com.ralvinix.debugger.api

import com.ralvinix.dpuservice.commons.entity.debugger.{DataObject, DebugInformation, InfoCode, InstructionAddress}
import com.ralvinix.idioms.Challenges.{Challenge, OptionToChallenge}

object VariableAPI {
  sealed trait VariableError extends DebuggerError
  object VariableError {
    case class UnknownVariableError(name: String) extends VariableError {
      override def get: String = s"Unknown variable '${name}'"
    }
  }

  def getVariablesInScope(context: DebugInformation, currentInstruction : InstructionAddress): Map[String, InfoCode] = {

    // findDataInScope leaves out shadowed objects, so each name comes once and maps to the object
    // that getVariable below returns.
    context.findDataInScope(currentInstruction)
      .map(data => (data.name, data.declaredType.code))
      .toMap
  }

  /**
   * Matching is exact and case-sensitive. An absent name becomes UnknownVariableError carrying
   * that name.
   */
  def getVariable(context: DebugInformation, name: String, currentInstruction : InstructionAddress): Challenge[DebuggerError, DataObject] =
    context.findDataInScope(currentInstruction)
      .find(_.name == name)
      .asChallenge(VariableError.UnknownVariableError(name))

}
