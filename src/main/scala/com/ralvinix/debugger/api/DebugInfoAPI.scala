/*
 * Turns named binary sections into DebugInformation by parsing them with DwarfParser and then
 * processing the result with DwarfProcess, stopping at the first failing step. The scope tree can
 * be printed for inspection, but the flag guarding that is false, so nothing is printed.
 */
package com.ralvinix.debugger.api

import com.ralvinix.debugger.api.DebuggerError.Attempt
import com.ralvinix.debugger.parser.DwarfParser
import com.ralvinix.debugger.process.DwarfProcess
import com.ralvinix.dpuservice.commons.entity.debugger._

object DebugInfoAPI {

  private val needToDebugScopes = false

  def getFrom(sections: List[(String, Vector[Byte])]): Attempt[DebugInformation] = for {
    parsed    <- DwarfParser parse sections
    processed <- DwarfProcess process parsed
    _          = debugScopes(processed)
  } yield processed

  private def debugScopes(debugInformation: DebugInformation): Unit =
    if (needToDebugScopes) { debugScopes(debugInformation.scopes) }

  private def debugScopes(info: Map[InstructionRange, Scope], prefix: String = ""): Unit =
    info foreach { case (range, scope) =>
      val clearName = scope.name.getOrElse("<undef>")
      val clearDeclaration = scope.declaration match {
        case NoDeclarationAvailable => "<no declaration>"
        case d: FileDeclaration => s"< file #${d.file}:${d.line}>"
      }
      println(s"${prefix}SCOPE:[${range.first},${range.last}] -> $clearName @ $clearDeclaration")
      // Each nested level is indented by two more spaces.
      debugScopes(scope.rangeMap,s"  $prefix")
    }
}
