package com.jetbrains.rd.platform.codeWithMe.network.turn

object TurnMessageUtil {
  /** Formats a STUN/TURN message type or channel number as `0x` and four hex digits. */
  fun toHex(value: Char): String = "0x" + value.code.toString(16).padStart(4, '0')

  @JvmName("charToHex")
  fun Char.toHex(): String = toHex(this)
}
