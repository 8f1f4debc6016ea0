/*
 * Gives increasing global file ids to local file ids, starting at FileId.firstFileId. The map and
 * the counter persist across calls.
 */
package com.ralvinix.debugger.parser

import com.ralvinix.dpuservice.commons.entity.debugger.FileId

import scala.collection.mutable

class LocalToGlobalFileIdMap(val map: mutable.Map[Int, Int] = mutable.Map.empty[Int, Int],
                             var lastGlobalFileId: Int = FileId.firstFileId - 1) {

  private[parser] def createOrUpdateFileIdFor(id: Int): Int = {
    // A new id is always taken, even when this local id is already mapped. The old mapping is then
    // overwritten.
    lastGlobalFileId += 1
    map += id -> lastGlobalFileId
    lastGlobalFileId
  }

  private[parser] def getOrCreateFileIdFor(id: Int): Int = {
    map.get(id) match {
      case Some(globalId) => globalId
      case None => createOrUpdateFileIdFor(id)
    }
  }

  private[parser] def get(localFileId: Int): Int = {
    // Throws if the local id was never mapped.
    map(localFileId)
  }

  private[parser] def clear: LocalToGlobalFileIdMap = {
    // The counter is not reset, so ids handed out after a clear never reuse earlier global ids.
    map.clear()
    this
  }
}

object LocalToGlobalFileIdMap {
  private[parser] def empty: LocalToGlobalFileIdMap = {
    new LocalToGlobalFileIdMap()
  }
}
