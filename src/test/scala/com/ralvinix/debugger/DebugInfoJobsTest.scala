/*
 * JUnit tests of the debugger API on example/sample.elf and on small hand-built DebugInformation
 * values. The sample tests pin exact addresses, lines and names from that binary, so a rebuilt
 * binary changes them. The hand-built values hold only the line rows or scopes under test, so
 * those results depend on nothing else. JUnit makes a new instance for each test method, so the
 * sections are read and loaded again for every test.
 */
package com.ralvinix.debugger

import com.ralvinix.debugger.api.ScopeAPI.ScopeError.{NoFileFound, NoScopeFound}
import com.ralvinix.debugger.api.VariableAPI.VariableError.UnknownVariableError
import com.ralvinix.debugger.api.{BreakpointAPI, DebugInfoAPI, ScopeAPI, VariableAPI}
import com.ralvinix.debugger.example.DebugInfoExample
import com.ralvinix.debugger.parser.{IncompleteInfoSectionError, IncompleteStringSectionError, UnknownSectionTypeError}
import com.ralvinix.dpuservice.commons.entity.debugger._
import org.junit.Assert._
import org.junit.Test
import scalaz.{-\/, \/-}

/**
 * One test a job, on example/sample.elf: scale.c (-O2) is the first unit, at instruction indices
 * 0x20 to 0x22; sample.c (-O0) the second, where PC 0x30 is in the block of `scaled`, inside the
 * block of `weight`, inside the loop's block of `i`, inside `main`.
 */
class DebugInfoJobsTest {
  /**
   * The path is relative, so the tests must run from the directory holding example/.
   */
  private val sections = DebugInfoExample.readDebugSections("example/sample.elf")
  /**
   * A load failure throws from the constructor, so every test fails with the loader's message.
   */
  private val info = DebugInfoAPI.getFrom(sections).fold(error => throw new AssertionError(error.get), identity)
  private val innerBlockPc = InstructionAddress(0x30)
  private val sampleFile = FileId(1)

  @Test def loadGivesTheFilesAndTheGlobalVariable(): Unit = {
    // File ids are global across units: scale.c, the first unit, gets 0 and sample.c gets 1.
    assertEquals(Map(FileId(0) -> "./scale.c", sampleFile -> "./sample.c"), info.sourceLineInformation.files)
    val globals = info.globalVariables.map(v => (v.name, v.declaration, v.location))
    // The global's location keeps its data address as stored, while PCs elsewhere are small
    // instruction indices.
    assertEquals(Seq(("counter", FileDeclaration(1, 7), Address(0x80002010))), globals)
  }

  @Test def sourceLocationOfAPc(): Unit = {
    val location = BreakpointAPI.findSourceLocationForPc(info, innerBlockPc).get
    assertEquals((sampleFile, 25, 26), (location.fileId, location.lineNumber, location.columnNumber))
    // No row starts at 0x2e: the last row before it, line 23 at 0x2d, holds it.
    assertEquals(23, BreakpointAPI.findSourceLocationForPc(info, InstructionAddress(0x2e)).get.lineNumber)
    // 0x1f lies before 0x20, the first instruction of scale.c, so no row holds it.
    assertEquals(None, BreakpointAPI.findSourceLocationForPc(info, InstructionAddress(0x1f)))
  }

  @Test def breakpointForASourceLine(): Unit = {
    assertEquals(Some(InstructionAddress(0x33)), BreakpointAPI.findPcForSourceLocation(info, sampleFile, 28, 0))
    // Line 27 holds no code: the breakpoint goes to the next line that does.
    assertEquals(Some(InstructionAddress(0x33)), BreakpointAPI.findPcForSourceLocation(info, sampleFile, 27, 0))
    assertEquals(None, BreakpointAPI.findPcForSourceLocation(info, sampleFile, 32, 0))
    // 0x33 starts a row, while 0x2e falls inside the row starting at 0x2d.
    assertTrue(BreakpointAPI.isAddressAPossibleBreakpointLocation(info, InstructionAddress(0x33)))
    assertFalse(BreakpointAPI.isAddressAPossibleBreakpointLocation(info, InstructionAddress(0x2e)))
  }

  @Test def steppingWithinAScope(): Unit = {
    val scope = InstructionRange(0x30, 0x32)
    val next = BreakpointAPI.fetchNextPossibleBreakpoint(info, innerBlockPc, scope, includingCurrentInstruction = false)
    assertEquals(Some((InstructionAddress(0x32), 26)), next.map(l => (l.address, l.lineNumber)))
    val current = BreakpointAPI.fetchNextPossibleBreakpoint(info, innerBlockPc, scope, includingCurrentInstruction = true)
    assertEquals(Some(25), current.map(_.lineNumber))
    // GCC writes no prologue_end flag.
    assertEquals(None, BreakpointAPI.fetchNextEndOfPrologue(info, InstructionAddress(0x28), InstructionRange(0x28, 0x38), true))
  }

  /**
   * Traces on four rows: 1 is a statement, 2 a prologue end, 3 a statement, 9 both. From 0 the
   * next prologue end is 2. From 1 the next breakpoint skips 2, which is no statement, and stops
   * at 3. From 2 the only later prologue end is 9, outside 0..5, so none is found. With 0..9,
   * whose last end is included, 9 is found.
   */
  @Test def steppingKeepsToTheFirstRowsPastThePcWithinTheScope(): Unit = {
    // The default row has every flag false, so each copy sets only its address and the flags
    // named.
    val row = SourceLocation.default_
    val rows = Seq(row.copy(address = 1, isStatement = true), row.copy(address = 2, prologueEnd = true),
      row.copy(address = 3, isStatement = true), row.copy(address = 9, isStatement = true, prologueEnd = true))
    // No scopes, globals or types: only these rows and the given range can decide the results.
    val table = DebugInformation(Map(), Seq(), Map(), SourceLineInformation(Map(), rows))
    val scope = InstructionRange(0, 5)
    assertEquals(Some(InstructionAddress(2)), BreakpointAPI.fetchNextEndOfPrologue(table, 0, scope, false).map(_.address))
    assertEquals(Some(InstructionAddress(3)), BreakpointAPI.fetchNextPossibleBreakpoint(table, 1, scope, false).map(_.address))
    assertEquals(None, BreakpointAPI.fetchNextEndOfPrologue(table, 2, scope, false))
    assertEquals(Some(InstructionAddress(9)), BreakpointAPI.fetchNextEndOfPrologue(table, 2, InstructionRange(0, 9), false).map(_.address))
  }

  @Test def scopeAndFileOfAPc(): Unit = {
    // The innermost block is chosen, not the enclosing blocks or main.
    assertEquals(\/-(InstructionRange(0x30, 0x32)), ScopeAPI.fetchScopeContaining(info, innerBlockPc))
    assertEquals(\/-(sampleFile), ScopeAPI.fetchFileContaining(info, innerBlockPc))
    // 0x21 is in the first unit, scale.c.
    assertEquals(\/-(FileId(0)), ScopeAPI.fetchFileContaining(info, InstructionAddress(0x21)))
  }

  @Test def functions(): Unit = {
    val functions = ScopeAPI.fetchFunctions(info).map(f => (f.name, f.fileName, f.start.address, f.end.address))
    assertEquals(Set(("scale", "scale.c", 0x20, 0x22), ("shift", "sample.c", 0x24, 0x27), ("main", "sample.c", 0x28, 0x38)),
      functions.toSet)
    // main has no prologue_end row, and its expected end of prologue is its start, 0x28.
    assertEquals(\/-(FunctionInfo("main", "sample.c", 0x28, 0x38, 0x28)), ScopeAPI.findFunctionForAddress(info)(innerBlockPc))
  }

  @Test def variablesInScope(): Unit = {
    val variables = VariableAPI.getVariablesInScope(info, innerBlockPc)
    // From the innermost block out: scaled, weight, the loop's i, main's locals, then the global
    // counter.
    assertEquals(Set("scaled", "weight", "i", "origin", "total", "weights", "counter"), variables.keySet)
    // Variables map to type codes that are keys of info.types; int is 32 bits wide.
    assertEquals(Some(BasicType(variables("i"), "int", NoDeclarationAvailable, 32)), info.types.get(variables("i")))
    // 0x24 is in shift, outside main's blocks.
    assertFalse(VariableAPI.getVariablesInScope(info, InstructionAddress(0x24)).contains("scaled"))
  }

  /**
   * The function scope covers 0..9 with x as long int, and its block covers 2..3 with x as char.
   * At 2 the block's x hides the function's, leaving one x of type char; at 5 only the function's
   * x is in scope.
   */
  @Test def anInnerVariableShadowsAnOuterOne(): Unit = {
    def x(code: Int, typeName: String) = LocalVariable("x", NoDeclarationAvailable, Register(0),
      BasicType(InfoCode(code), typeName, NoDeclarationAvailable, 8), LittleEndian, isExternal = false, 0)
    val block = Scope(None, Seq(x(1, "char")), Map(), NoDeclarationAvailable)
    val function = Scope(Some("f"), Seq(x(2, "long int")), Map(InstructionRange(2, 3) -> block), NoDeclarationAvailable)
    val tree = DebugInformation(Map(InstructionRange(0, 9) -> function), Seq(), Map(), SourceLineInformation(Map(), Seq()))
    for ((pc, code, typeName) <- Seq((2, 1, "char"), (5, 2, "long int"))) {
      assertEquals(Map("x" -> InfoCode(code)), VariableAPI.getVariablesInScope(tree, pc))
      assertEquals(\/-(typeName), VariableAPI.getVariable(tree, "x", pc).map(_.declaredType.asInstanceOf[BasicType].name))
    }
  }

  @Test def structVariable(): Unit = {
    // The pattern throws a MatchError if the lookup fails or the result is not a LocalVariable.
    val \/-(origin: LocalVariable) = VariableAPI.getVariable(info, "origin", innerBlockPc)
    assertEquals((FileDeclaration(1, 20), RegisterBasedAddress(5, -32)), (origin.declaration, origin.location))
    val point = origin.declaredType.asInstanceOf[StructureType]
    // The size is in bits: two 4-byte ints make 64.
    assertEquals(("point", 64), (point.name, point.size))
    // Map apply throws if a member code is missing from types.
    val members = point.members.map(info.types(_).asInstanceOf[Member])
    // The member locations 0 and 4 are byte offsets into the structure.
    assertEquals(Seq(("x", 0, "int"), ("y", 4, "int")),
      members.map(m => (m.name, m.location, info.types(m.typeCode).asInstanceOf[BasicType].name)))
  }

  @Test def variableWithALocationList(): Unit = {
    // `result` is a variable of scale.c, whose code starts at 0x20.
    val \/-(result) = VariableAPI.getVariable(info, "result", InstructionAddress(0x21))
    // Its first range, 0x80000108 to 0x8000010e, ends inside one instruction index and is dropped.
    assertEquals(ScopedLocation(Map(InstructionRange(0x21, 0x21) -> Register(0), InstructionRange(0x22, 0x22) -> Register(0))),
      result.location)
  }

  @Test def loadErrors(): Unit = {
    // An unknown `.debug_` name fails the whole load, even with no bytes in it.
    assertEquals(-\/(UnknownSectionTypeError(".debug_unknown")), DebugInfoAPI.getFrom(sections :+ (".debug_unknown" -> Vector())))
    // Replaces the bytes of the one section named and leaves the others as loaded.
    def withSection(name: String, change: Vector[Byte] => Vector[Byte]) =
      DebugInfoAPI.getFrom(sections.map { case (n, bytes) => (n, if (n == name) change(bytes) else bytes) })
    assertEquals(-\/(IncompleteInfoSectionError()), withSection(".debug_info", _.take(40)))
    // Cut right after a childless entry.
    assertEquals(-\/(IncompleteInfoSectionError()), withSection(".debug_info", _.take(108)))
    // Dropping only the final byte of .debug_str is enough to fail the load.
    assertEquals(-\/(IncompleteStringSectionError()), withSection(".debug_str", _.init))
  }

  @Test def queryErrors(): Unit = {
    // 0x1000 lies past every unit, so every PC-based lookup fails.
    val outside = InstructionAddress(0x1000)
    assertEquals(-\/(NoScopeFound(outside)), ScopeAPI.fetchScopeContaining(info, outside))
    assertEquals(-\/(NoFileFound(outside)), ScopeAPI.fetchFileContaining(info, outside))
    // The function lookup reports the same NoScopeFound error as the scope lookup.
    assertEquals(-\/(NoScopeFound(outside)), ScopeAPI.findFunctionForAddress(info)(outside))
    // scaled exists only in a block of main, so inside shift the name is unknown.
    assertEquals(-\/(UnknownVariableError("scaled")), VariableAPI.getVariable(info, "scaled", InstructionAddress(0x24)))
  }
}
