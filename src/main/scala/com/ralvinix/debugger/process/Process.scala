package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.debugger.process.structures.DebugContext
import com.ralvinix.idioms.Challenges._

/** Defines a standard process */
trait Process {

  /**
    * Process the information in the current dwarf and updates the context.
    *
    * @param dwarf   the holder which contains the parsed information.
    * @param context the current state of the debug context
    * @return a challenge of either the error which occurred during this process or a debug context enriched with some information
    */
  private[process] def process(dwarf: Dwarf, context: DebugContext): Challenge[ProcessingError, DebugContext]
}
