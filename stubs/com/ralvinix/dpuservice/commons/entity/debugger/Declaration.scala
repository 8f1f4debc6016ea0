// Stand-in for the maker's shared entity model, which no registry serves: where an entity is
// declared in the source.
package com.ralvinix.dpuservice.commons.entity.debugger

sealed trait Declaration {
  /**
   * This declaration, or `other` when this one is not available.
   */
  def getOrElse(other: => Declaration): Declaration = this match {
    case NoDeclarationAvailable => other
    case declaration => declaration
  }
}

case object NoDeclarationAvailable extends Declaration

/**
 * `file` is a global file id, the key of `SourceLineInformation.files`.
 */
case class FileDeclaration(file: Int, line: Int) extends Declaration
