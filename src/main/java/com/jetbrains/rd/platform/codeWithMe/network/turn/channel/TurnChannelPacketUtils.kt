package com.jetbrains.rd.platform.codeWithMe.network.turn.channel

import java.nio.ByteBuffer

/**
 * TURN ChannelData message (RFC 5766 §11.4): a 2-byte channel number, a 2-byte data length, then the data.
 * Over UDP no padding is needed, so none is written.
 */
object TurnChannelPacketUtils {
  private const val HEADER_SIZE = 4

  fun formatPacket(channelNumber: Char, data: ByteArray): ByteArray =
    ByteBuffer.allocate(HEADER_SIZE + data.size)
      .putChar(channelNumber)
      .putShort(data.size.toShort())
      .put(data)
      .array()

  fun getChannelNumberFromPacket(packet: ByteArray): Char =
    if (packet.size < HEADER_SIZE) 0.toChar() else ByteBuffer.wrap(packet).getChar(0)

  fun getDataFromPacket(packet: ByteArray): ByteArray {
    val length = ByteBuffer.wrap(packet).getChar(2).code
    return packet.copyOfRange(HEADER_SIZE, minOf(HEADER_SIZE + length, packet.size))
  }
}
