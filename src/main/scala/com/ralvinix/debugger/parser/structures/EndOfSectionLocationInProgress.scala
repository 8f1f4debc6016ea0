/*
 * Defines a field-less case class that is a kind of SourceLocationInProgress.
 */
package com.ralvinix.debugger.parser.structures

/**
 * With no fields, all instances are equal under case-class equality.
 */
case class EndOfSectionLocationInProgress() extends SourceLocationInProgress
