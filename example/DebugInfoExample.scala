/*
 * Command-line walk-through of the debugger API on one ELF file. readDebugSections pulls every
 * `.debug_` section out of the file, main loads them with DebugInfoAPI.getFrom, and describe
 * prints the answers for one PC, one source line and an optional variable name. Loading must
 * succeed before any query runs, because each query takes the DebugInformation it builds; a load
 * error is printed instead. Queries returning an Attempt go through one helper that prints either
 * the error text or the formatted value, so one failing query does not stop the rest. The tests
 * read their sections through readDebugSections too.
 */
package com.ralvinix.debugger.example

import java.io.File

import com.ralvinix.debugger.api.DebuggerError.Attempt
import com.ralvinix.debugger.api.{BreakpointAPI, DebugInfoAPI, ScopeAPI, VariableAPI}
import com.ralvinix.dpuservice.commons.entity.debugger._
import net.fornwall.jelf.ElfFile
import scalaz.{-\/, \/-}

/**
 * Does the caller's part: reads the DWARF sections of an ELF file, loads them, then asks the API
 * each of its questions for one PC and one line.
 */
object DebugInfoExample {

  /**
   * Every section whose name starts with `.debug_`, as DebugInfoAPI.getFrom takes them.
   */
  def readDebugSections(elfPath: String): List[(String, Vector[Byte])] = {
    // Indices start at 1 because ELF reserves section 0 as the null section; e_shnum counts it, so
    // `until` still reaches the last real section. Each kept section's bytes are copied into a
    // Vector paired with its name.
    val elf = ElfFile.from(new File(elfPath))
    (1 until elf.e_shnum).toList.map(elf.getSection)
      .filter(_.header.getName.startsWith(".debug_"))
      .map(section => (section.header.getName, section.getData.toVector))
  }

  /**
   * Arguments are the ELF path, the PC, a line number and an optional variable name; fewer than
   * three only prints the usage.
   */
  def main(args: Array[String]): Unit = {
    if (args.length < 3) {
      println("Usage: DebugInfoExample <elf-file> <pc> <line> [variable]")
    } else {
      DebugInfoAPI.getFrom(readDebugSections(args(0))) match {
        case -\/(error) => println(s"Cannot load the debug information: ${error.get}")
        // Integer.decode takes decimal, 0x hex or leading-0 octal, so "0x30" and "48" name the
        // same instruction index. args.lift(3) is None without a fourth argument, which skips the
        // variable part.
        case \/-(info) => describe(info, InstructionAddress(Integer.decode(args(1))), args(2).toInt, args.lift(3))
      }
    }
  }

  private def describe(info: DebugInformation, pc: InstructionAddress, line: Int, variable: Option[String]): Unit = {
    val files = info.sourceLineInformation.files
    // Lowercase and unpadded: 48 prints as 0x30.
    def hex(address: Int) = f"0x$address%x"
    // The left side is printed through its `get`, the right side through `format`.
    def show[A](label: String, result: Attempt[A])(format: A => String): Unit =
      println(s"  $label: ${result.fold(_.get, format)}")
    // A code missing from info.types prints as "unknown type N" instead of failing.
    def typeOf(code: InfoCode) = info.types.get(code).fold(s"unknown type ${code.code}")(_.toString)

    println("Functions:")
    ScopeAPI.fetchFunctions(info).foreach { function =>
      println(s"  ${function.name} in ${function.fileName}: ${hex(function.start)}..${hex(function.end)}, " +
        s"end of prologue ${hex(function.endOfPrologue)}")
    }

    println(s"At PC ${hex(pc)}:")
    val location = BreakpointAPI.findSourceLocationForPc(info, pc)
    // A row whose file id is not in the file table prints "?" as its file.
    println("  source location: " + location.fold("none")(l => s"${files.getOrElse(l.fileId, "?")}:${l.lineNumber}:${l.column}"))
    // Computed once and reused by the two stepping queries below, so when no scope contains the PC
    // all three lines print the same error.
    val scope = ScopeAPI.fetchScopeContaining(info, pc)
    show("scope", scope)(range => s"${hex(range.first)}..${hex(range.last)}")
    val file = ScopeAPI.fetchFileContaining(info, pc)
    show("file", file)(id => files.getOrElse(id, s"file #${id.id}"))
    show("function", ScopeAPI.findFunctionForAddress(info)(pc))(function => s"${function.name} in ${function.fileName}")
    println(s"  possible breakpoint: ${BreakpointAPI.isAddressAPossibleBreakpointLocation(info, pc)}")
    show("next breakpoint", scope)(range =>
      BreakpointAPI.fetchNextPossibleBreakpoint(info, pc, range, includingCurrentInstruction = false)
        .fold("none")(l => s"${hex(l.address)} (line ${l.lineNumber})"))
    show("next end of prologue", scope)(range =>
      BreakpointAPI.fetchNextEndOfPrologue(info, pc, range, includingCurrentInstruction = false)
        .fold("none")(l => s"${hex(l.address)} (line ${l.lineNumber})"))
    // The line is looked up in the PC's own file at column 0, so it fails with the file query when
    // the PC has no file.
    show(s"breakpoint for line $line of the PC's file", file)(id =>
      BreakpointAPI.findPcForSourceLocation(info, id, line, 0).fold("none")(address => hex(address)))

    println(s"Variables in scope at ${hex(pc)}:")
    // The result is a map from name to type code, so its printing order is not fixed.
    VariableAPI.getVariablesInScope(info, pc).foreach { case (name, code) => println(s"  $name: ${typeOf(code)}") }

    variable.foreach { name =>
      show(s"variable $name", VariableAPI.getVariable(info, name, pc)) { data =>
        val members = data.declaredType match {
          case structure: StructureType => structure.members.map(typeOf).mkString("\n    member ", "\n    member ", "")
          case _ => ""
        }
        // The declaration is not on the DataObject trait, so each of the three cases is matched to
        // reach it.
        s"${data.getClass.getSimpleName}, declared at ${data match {
          case d: GlobalVariable => d.declaration
          case d: LocalVariable => d.declaration
          case d: Parameter => d.declaration
        }}\n    location ${data.location}\n    type ${data.declaredType}$members"
      }
    }
  }
}
