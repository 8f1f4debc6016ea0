/*
 * An error type carrying a message, and the result type used across the debugger API.
 */
package com.ralvinix.debugger.api

import com.ralvinix.idioms.Challenges.Challenge

trait DebuggerError {
  def get: String
}

object DebuggerError {
  type Attempt[A] = Challenge[DebuggerError, A]
}
