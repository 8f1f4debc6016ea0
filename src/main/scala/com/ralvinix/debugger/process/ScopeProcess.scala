/*
 * Builds the scope tree of a DebugContext from DWARF info entries. process walks the entries in
 * code order and, as a side effect, records each compile unit's directory in the Dwarf's
 * compilationUnitDirectories map. It turns each entry's low/high PC or range list into instruction
 * ranges and hands each range to updateScope. Parentless entries that have a range become
 * top-level scopes keyed by that range, while entries with a father are placed by
 * findAndUpdateFather, which searches the scope tree for the father's code. The first failed
 * attribute read ends the fold with that error.
 */
package com.ralvinix.debugger.process

import com.ralvinix.debugger.parser.FixupIramAddress
import com.ralvinix.debugger.parser.structures.{DW_TAG_compile_unit, Dwarf, Info}
import com.ralvinix.debugger.process.InfoProcess._
import com.ralvinix.debugger.process.structures.{DebugContext, ScopeInProgress}
import com.ralvinix.dpuservice.commons.entity.debugger.{Declaration, InfoCode, InstructionRange}
import com.ralvinix.idioms.Challenges._
import com.ralvinix.idioms.Challenges.challenge._

object ScopeProcess extends Process {

  override private[process] def process(dwarf: Dwarf, context: DebugContext): Challenge[ProcessingError, DebugContext] =
    dwarf.info.values.toSeq
      .sortBy(info => info.code)
      .foldLeft[Challenge[ProcessingError, DebugContext]](context.asSuccess) { (acc, info) =>
        for {
          currentContext <- acc
          _ = maybeEnrichCompilationUnitDirectories(dwarf, info)
          newScopeOptionWithDeclaration <- extractPossibleScope(dwarf, info)
          (newScopeRangeList, newScopeNameOption, declaration) = newScopeOptionWithDeclaration
          // An entry without a range still goes through updateScope so that its code is appended
          // to its father's variables. An entry with several ranges is appended once per range and
          // can become a child scope under several father ranges.
          updatedContext = if (newScopeRangeList.isEmpty) updateScope(currentContext, None, newScopeNameOption, declaration, info.code, info.father)
          else
            newScopeRangeList.foldLeft(currentContext) { (context, range) =>
              updateScope(context, Some(range), newScopeNameOption, declaration, info.code, info.father)
            }
        } yield updatedContext
      }

  private def extractPossibleScope(dwarf: Dwarf, info: Info) =
    for {
      lowPC      <- getOptionalLowPC(info)
      highPC     <- getOptionalHighPC(info)
      fileId     <- getDeclaration(info)
      name       <- getOptionalName(info)
      rangesOpt  <- getOptionalRanges(info)
      rangeList = rangesOpt match {
        // the high PC holds the size of the range starting at the low PC
        case None if lowPC.isDefined && highPC.isDefined && !isBootstrapOffset(lowPC) =>
          val lowPCValue = fixupAddress(lowPC.get)
          val rangeSize  = highPC.get
          // The -1 turns the exclusive end into an inclusive last address: a low PC of 0x100 with
          // a high PC (size) of 0x20 gives last = fixupAddress(0x120) - 1.
          val maxPCValue = fixupAddress(lowPC.get + rangeSize) - 1
          (List(InstructionRange(lowPCValue, maxPCValue)), name, fileId)
        case Some(range) =>
          // Range-list bounds are relative to the base address of the entry's unit: its compile
          // unit's low PC, or 0 when it has none. The range section is parsed before any unit, so
          // all its lists are stored under key 0.
          val unit = dwarf.info.values.find(entry => entry.sectionNo == info.sectionNo && entry.father.isEmpty)
          // If the compile unit has no low PC or reading it fails, the base falls back to 0.
          val base = unit.flatMap(getOptionalLowPC(_).toOption.flatten).getOrElse(0)
          val rangeList = dwarf.rangeLists
            .getOrElse(0, Map.empty)
            .getOrElse(range, List.empty[InstructionRange])
            .filterNot(range => isBootstrapOffset(Some(range.first + base)))
            .map(r => InstructionRange(fixupAddress(r.first + base), fixupAddress(r.last + base)))
          (rangeList, name, fileId)
        // Entries without usable ranges also drop their name here; only the declaration is kept.
        case _ =>
          (List.empty[InstructionRange], None, fileId)
      }
    } yield rangeList

  /**
   * This mutates the map held by dwarf, keyed by the unit's statement-list offset, instead of the
   * returned context. The value of the for expression is discarded.
   */
  private def maybeEnrichCompilationUnitDirectories(dwarf: Dwarf, info: Info): Unit = {
    val tag = dwarf.abbreviations(info.abbrevCode).tag
    if (tag == DW_TAG_compile_unit) {
      for {
        compDir           <- getCompDir(info)
        stmtListOffset <- getStmtList(info)
      } yield {
        dwarf.compilationUnitDirectories += (stmtListOffset -> compDir)
      }
    }
  }

  /**
   * A range whose start maps to address 0 is treated as bootstrap code and never becomes a scope.
   */
  private def isBootstrapOffset(offset: Option[Int]): Boolean =
    offset.isDefined && fixupAddress(offset.get) == 0

  private def updateScope(context: DebugContext,
                          newScopeRangeOption: Option[InstructionRange],
                          newScopeNameOption: Option[String],
                          declaration: Declaration,
                          infoCode: Int,
                          infoFatherCode: Option[Int]): DebugContext =
    infoFatherCode match {
      case Some(fatherCode) =>
        context.copy(scopes = findAndUpdateFather(context.scopes, newScopeRangeOption, newScopeNameOption, declaration, InfoCode(infoCode), InfoCode(fatherCode)))
      case None => newScopeRangeOption match {
        // A parentless entry without a range adds nothing and is not recorded anywhere.
        case Some(newScope) => context.copy(scopes = context.scopes + (newScope -> ScopeInProgress(InfoCode(infoCode), declaration, newScopeNameOption, Seq(), Map())))
        case None => context
      }
      
    }

  private def findAndUpdateFather(scopes: Map[InstructionRange, ScopeInProgress], newScopeRangeOption: Option[InstructionRange], newScopeNameOption: Option[String], declaration: Declaration, infoCode: InfoCode, fatherCode: InfoCode): Map[InstructionRange, ScopeInProgress] =
    scopes.filter {
      // A father range accepts the new entry only if it contains both ends of the new range. When
      // the entry has no range, every range carrying the father's code matches.
      case (range, scope) => scope.code == fatherCode && newScopeRangeOption.forall(r => range.contains(r.first) && range.contains(r.last))
    }.toList match {
        // With no match at this level, the search descends into every child map. The leaves have
        // empty maps, so an entry whose father is never found is dropped without error.
        case Nil => scopes.map {
          case (range, scope) => (range, scope.copy(rangeMap = findAndUpdateFather(scope.rangeMap, newScopeRangeOption, newScopeNameOption, declaration, infoCode, fatherCode)))
        }
        case l => l.foldLeft(scopes) {
          // Every matching father range gets the entry's code in its variables, and gets a child
          // scope if the entry has a range.
          case (s, (range, ScopeInProgress(existingCode, actualDecl, actualName, variables, map))) => newScopeRangeOption match {
            case Some(newScope) => s.updated(range, ScopeInProgress(existingCode, actualDecl, actualName, variables :+ infoCode, map + (newScope -> ScopeInProgress(infoCode, declaration, newScopeNameOption, Seq(), Map()))))
            case None => s.updated(range, ScopeInProgress(existingCode, actualDecl, actualName, variables :+ infoCode, map))
          }
        }
      }

  /**
   * The .get throws if FixupIramAddress.at yields no address, rather than returning a
   * ProcessingError.
   */
  private def fixupAddress(address: Int) = FixupIramAddress.at(address).get
}
