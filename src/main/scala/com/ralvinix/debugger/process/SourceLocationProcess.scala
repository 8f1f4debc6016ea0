/*
 * Builds the debug context's file table and its address-sorted source locations by replaying each
 * DWARF line-number program in the line sections. process folds over the sections and hands each
 * one the number of files gathered so far, so file ids stay unique across sections.
 * processLineSection runs one section's operations as a state machine, and fileEntryToAbsolutePath
 * resolves each file name against the include and compilation directories. Files are then keyed by
 * list position, and locations are sorted by address with end-of-sequence rows dropped.
 */
package com.ralvinix.debugger.process

import java.nio.file.Paths

import com.ralvinix.debugger.parser.LineSectionParser.{LineSectionInfo, Operation}
import com.ralvinix.debugger.parser.{FixupIramAddress, LineSectionParser}
import com.ralvinix.debugger.parser.structures.Dwarf
import com.ralvinix.debugger.process.structures.DebugContext
import com.ralvinix.dpuservice.commons.entity.debugger.{FileId, SourceLocation}
import com.ralvinix.idioms.Challenges.{Challenge, Ok}

object SourceLocationProcess extends Process {

    override private[process] def process(dwarf: Dwarf, context: DebugContext): Challenge[ProcessingError, DebugContext] = {
        val (allLocations, allFiles) = dwarf.lineSections
          .foldLeft[(Seq[SourceLocation], Seq[String])]((Seq.empty, Seq.empty)) {
            case ((locations, files), lineSectionInfo) =>
                // files.length becomes this section's first file id: if earlier sections gave 3
                // files, this section's file 1 gets id 3. A section with no compilation directory
                // gets "", so its relative names come out starting with "/".
                val (newLocations, newFiles) = processLineSection(lineSectionInfo, files.length,
                    dwarf.compilationUnitDirectories.getOrElse(lineSectionInfo.offset, ""))
                (locations ++ newLocations, files ++ newFiles)
        }

        // The index in the concatenated list equals the id given out by processLineSection,
        // because each section starts numbering at the running file count.
        val filesMap = allFiles.zipWithIndex.map(e => FileId(e._2) -> e._1).toMap

        // End-of-sequence rows only mark where a range ends, so they are dropped after sorting and
        // never appear in sourceLocations.
        Ok(context.copy(
            files = filesMap,
            sourceLocations = allLocations.sortBy(_.address).filterNot(_.isEndSequence)
        ))
    }

    private def processLineSection(lineSectionInfo: LineSectionInfo, nextFileId: Int,
                                   compilationDirectory: String): (Seq[SourceLocation], Seq[String]) = {
        val header = lineSectionInfo.header

        val includeDirectories = header.includeDirectories

        val files = header.fileNames
          .map(fileEntryToAbsolutePath(_, includeDirectories, compilationDirectory))

        // The initial state points at the section's file 1. The same state is restored after every
        // EndSequence.
        val startingLocation = SourceLocation.default_.copy(fileId = nextFileId,
            address = 0, isStatement = header.defaultIsStmt != 0)

        // While running the state machine the address is kept multiplied by 8; emitted rows divide it back.
        val (updatedLocations, _, updatedFiles) = lineSectionInfo.operations
          .foldLeft((Seq.empty[SourceLocation], startingLocation, files)) {
              case ((locations, previousLocation, currentFiles), operation) =>
                  operation match {
                      case Operation.SpecialOperation(value) =>
                          // Masking with 0xFF reads the bytes as unsigned. For example, opcodeBase
                          // 13, lineRange 14, lineBase -5 and value 75 give adjusted 62, so the
                          // held address grows by 62/14 = 4 and the line by -5 + 62%14 = 1.
                          val adjustedOpcode = (value & 0xFF) - (header.opcodeBase & 0xFF)
                          val lineRange = header.lineRange & 0xFF
                          val newAddress = previousLocation.address + (adjustedOpcode / lineRange)
                          val newLine = previousLocation.lineNumber + header.lineBase + (adjustedOpcode % lineRange)

                          // The emitted row carries the real address (held address / 8). The state
                          // keeps the scaled address and clears the per-row flags and
                          // discriminator for the next row.
                          val newLocation = previousLocation
                            .copy(lineNumber = newLine, address = newAddress / 8)
                          (locations :+ newLocation, newLocation
                            .copy(basicBlock = false, prologueEnd = false, epilogueBegin = false, discriminator = 0, address = newAddress),
                              currentFiles)

                      // Emits the current state as a row without moving the address, then clears
                      // the same per-row flags as a special opcode.
                      case Operation.Copy() =>
                          (locations :+ previousLocation.copy(address = previousLocation.address / 8), previousLocation
                            .copy(basicBlock = false, prologueEnd = false, epilogueBegin = false, discriminator = 0), currentFiles)
                      case Operation.AdvancePc(operand) =>
                          val newAddress = previousLocation.address + operand
                          (locations, previousLocation.copy(address = newAddress), currentFiles)
                      case Operation.AdvanceLine(operand) =>
                          val newLine = previousLocation.lineNumber + operand
                          (locations, previousLocation.copy(lineNumber = newLine), currentFiles)
                      // DWARF file numbers start at 1, so operand 1 maps to nextFileId.
                      case Operation.SetFile(operand) =>
                          (locations, previousLocation.copy(fileId = nextFileId + operand - 1), currentFiles)
                      case Operation.SetColumn(operand) =>
                          (locations, previousLocation.copy(column = operand), currentFiles)
                      case Operation.NegateStmt() =>
                          (locations, previousLocation.copy(isStatement = !previousLocation.isStatement), currentFiles)
                      case Operation.SetBasicBlock() =>
                          (locations, previousLocation.copy(basicBlock = true), currentFiles)
                      case Operation.ConstAddPc() =>
                          // Advances the address as special opcode 255 would, but changes no line
                          // and emits no row.
                          val adjustedOpcode = 255 - (header.opcodeBase & 0xFF)
                          val lineRange = header.lineRange & 0xFF
                          val newAddress = previousLocation.address + (adjustedOpcode / lineRange)
                          (locations, previousLocation.copy(address = newAddress), currentFiles)
                      case Operation.FixedAdvancePc(operand) =>
                          // The operand is masked to its low 16 bits and read as unsigned.
                          val newAddress = previousLocation.address + (operand & 0xFFFF)
                          (locations, previousLocation.copy(address = newAddress), currentFiles)
                      case Operation.SetPrologueEnd() =>
                          (locations, previousLocation.copy(prologueEnd = true), currentFiles)
                      case Operation.SetEpilogueBegin() =>
                          (locations, previousLocation.copy(epilogueBegin = true), currentFiles)
                      case Operation.SetIsa(operand) =>
                          (locations, previousLocation.copy(isa = operand), currentFiles)
                      // Closes the sequence with a flagged row and restarts from the initial
                      // state, which resets the address, file and statement flag.
                      case Operation.EndSequence() =>
                          val newLocation = previousLocation.copy(address = previousLocation.address / 8, isEndSequence = true)
                          (locations :+ newLocation, startingLocation, currentFiles)
                      case Operation.SetAddress(operand) =>
                          // The operand is first translated by FixupIramAddress and then scaled by
                          // 8 into the held form.
                          val newAddress = FixupIramAddress.at(operand).get * 8
                          (locations, previousLocation.copy(address = newAddress), currentFiles)
                      // The new file is appended after the header's files, so it is numbered after
                      // them. The next section's ids begin after it too, because they start at the
                      // total file count.
                      case Operation.DefineFile(operand) =>
                          (locations, previousLocation,
                            currentFiles :+ fileEntryToAbsolutePath(operand, includeDirectories, compilationDirectory))
                      case Operation.SetDiscriminator(operand) =>
                          (locations, previousLocation.copy(discriminator = operand), currentFiles)
                  }
          }

        (updatedLocations, updatedFiles)
    }

    private def fileEntryToAbsolutePath(fileEntry: LineSectionParser.FileEntry, includeDirectories: Seq[String],
                                        compilationDirectory: String): String = {
        // Absolute names are returned unchanged.
        if (Paths.get(fileEntry.name).isAbsolute) {
            fileEntry.name
        } else {
            val directory =
                // Directory index 0 means the compilation directory itself. Other indexes are
                // 1-based into includeDirectories.
                if (fileEntry.directoryIndex == 0) {
                    ""
                } else {
                    includeDirectories(fileEntry.directoryIndex - 1) + "/"
                }
            // A relative include directory is joined under the compilation directory. With include
            // directory "src", compilation directory "/w" and name "a.h", the result is
            // "/w/src/a.h".
            val completeDirectory = if (Paths.get(directory).isAbsolute) {
                directory
            } else {
                compilationDirectory + "/" + directory
            }
            completeDirectory + fileEntry.name
        }
    }

}
