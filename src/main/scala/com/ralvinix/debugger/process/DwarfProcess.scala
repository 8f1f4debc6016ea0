package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.debugger.process.structures.DebugContext
import com.ralvinix.dpuservice.commons.entity.debugger.DebugInformation
import com.ralvinix.idioms.Challenges._

/** Facade to all processes */
object DwarfProcess {

  /**
   * Order matters here: the fold runs these steps left to right, and each one receives the context
   * returned by the step before it.
   */
  private val processes = Seq(ScopeProcess, TypeProcess, VariableProcess, SourceLocationProcess)

  /**
    * We have to process various steps to process all information needed to facilitate debugger computation.
    * Each step is standalone and produce a part of the result model :
    * - It processes all scopes (builds the hierarchical scope tree and find all MRAM ranges)
    * - It processes all variables and associate them to relative scopes
    * - It processes all data types and merges them into the variable tree
    * - It processes all source locations found in the line section
    * and it eventually merges all these information to produce result .
    *
    * @param dwarf the holder of the previously parsed information
    * @return a challenge of either the error which occurred during processing or the merged debug information
    */
  private[debugger] def process(dwarf: Dwarf): Challenge[ProcessingError, DebugInformation] = {
    for {
      // The fold starts from a fresh context wrapped as a success, so the first step has a context
      // to enrich.
      context <- processes.foldLeft(DebugContext.newContext.asSuccess[ProcessingError]) (
        (processDone, process) => for {
          currentContext <- processDone
          updatedContext <- process.process(dwarf, currentContext)
        } yield updatedContext
      )
      // Merging runs last, on the context produced by all four steps.
      info <- MergingProcess.process(dwarf, context)
    } yield info
  }
}
