package com.ralvinix.debugger.parser

object FixupIramAddress {
  def at(linkerAddress: Int): FixupIramAddress = new FixupIramAddress(linkerAddress)
}

class FixupIramAddress(val linkerAddress : Int) {
  def get: Int = {
    // Example: 0x80000040 becomes 0x40 >>> 3 = 8; other addresses pass through unchanged.
    if ((linkerAddress & 0x80000000) != 0) {
      // Top bit set: clear it and divide the remaining address by 8
      (linkerAddress & ~0x80000000) >>> 3
    } else linkerAddress
  }
}
