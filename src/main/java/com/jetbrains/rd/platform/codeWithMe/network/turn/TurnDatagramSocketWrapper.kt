/*
 * Carries UDP traffic for a connection through a TURN relay over one underlying datagram socket.
 * Outgoing data to a peer with a bound channel is framed with that channel number. Data addressed
 * to the relay itself is sent unchanged, and data for any other peer is wrapped in a STUN Send
 * indication. Incoming packets from the relay are first matched against known channel numbers and
 * passed to a per-peer handler or the remaining-packets signal. Anything else is decoded as a STUN
 * message and passed to the handlers registered for its type. Log text and the hex format are
 * built from packed tables, decoded on first use and cached by index.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.platform.codeWithMe.network.turn.channel.TurnChannelPacketUtils
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.PermissionInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication.SendIndication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Indication
import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Lets callers use the relay as if it were a direct socket; the constructor subscribes to packets
 * from turnServerAddress, so every inbound relay packet enters through turnServerPacketHandler.
 */
class TurnDatagramSocketWrapper(
  val lifetime: Lifetime,
  private val turnServerAddress: InetSocketAddress,
  private val stunStack: StunStack,
  ) : IDatagramSocketWrapper {

  companion object {
    // Per-position xor key applied while unpacking the packed string segments
    private val SEGMENT_KEY = intArrayOf(12, 45, 5, 48, 57, 6, 60)

    // Offset chosen by the first character of a packed string
    private val OFFSET_TABLE = intArrayOf(
      222, 174, 240, 6, 234, 133, 171, 168, 11, 68,
      41, 213, 177, 84, 255, 219, 192, 83, 130, 48,
      125, 86, 135, 138, 217, 85, 37, 227, 175, 230,
      75, 233, 47, 35, 59, 178, 248, 93, 76, 236,
      188, 196, 77, 241, 42, 24, 114, 186, 159, 156,
      243, 215, 140, 161, 197, 118, 106, 44, 190, 20,
      191, 96, 143, 132, 229, 25, 80, 129, 45, 141,
      15, 238, 67, 165, 226, 71, 193, 158, 18, 212,
      151, 182, 70, 1, 180, 101, 155, 49, 100, 43,
      225, 60, 0, 170, 249, 246, 82, 223, 55, 65,
      131, 160, 239, 52, 3, 61, 90, 54, 214, 26,
      185, 154, 235, 147, 127, 120, 153, 22, 97, 237,
      7, 88, 109, 5, 202, 200, 56, 199, 224, 30,
      79, 98, 32, 69, 194, 254, 124, 105, 31, 91,
      144, 211, 148, 8, 108, 136, 208, 66, 102, 164,
      183, 95, 210, 27, 172, 137, 115, 16, 184, 205,
      21, 92, 113, 247, 99, 12, 134, 209, 112, 50,
      51, 81, 121, 245, 146, 203, 228, 221, 244, 2,
      58, 64, 28, 216, 116, 152, 104, 117, 107, 252,
      187, 163, 126, 195, 40, 73, 220, 14, 33, 46,
      198, 149, 150, 10, 9, 110, 62, 13, 206, 72,
      122, 207, 251, 139, 89, 63, 253, 162, 250, 232,
      145, 29, 179, 94, 38, 111, 128, 74, 103, 218,
      169, 181, 17, 4, 242, 204, 231, 119, 23, 123,
      53, 189, 201, 173, 57, 19, 36, 166, 176, 87,
      34, 157, 167, 78, 142, 39
    )

    /**
     * Unpacked once when the class is initialised; resolvedStrings caches the decoded form of each
     * of the 30 slots.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    private val resolvedStrings = arrayOfNulls<String>(30)

    private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(30)
      // The second segment starts writing at the count returned by the first, so entries from both
      // segments share one index range.
      val count = unpackSegment("", 8, 58, strings, 0)
      unpackSegment("", 21, 33, strings, count)
      return strings
    }

    // Each entry is followed by a character holding the length of the next one
    private fun unpackSegment(packed: String, firstLength: Int, xorBase: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The key index restarts at zero for each entry, so the seven-value key cycles within
          // every entry separately.
          chars[index] = (chars[index].code xor (xorBase xor SEGMENT_KEY[index % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          return count
        }
        // The character after an entry holds the next entry's length, so a 3-char entry followed
        // by a 2-char entry takes 3 + 1 + 2 characters; the loop ends once position reaches the
        // end.
        length = packed[position].code
        position++
      }
    }

    // Resolves a packed string on first use and caches the result
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The 16-bit mask keeps the index non-negative; callers must pass values that land within
      // the 30 slots.
      val index = (selector xor key xor 0x23a3) and 0xffff
      resolvedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      // The low byte of the first packed character selects one of the 256 offsets.
      val offset = OFFSET_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key, minus the offset and wrapped into 0..255, starts the key for
      // even positions; for example a low byte of 10 with offset 20 gives -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the same value keys odd positions in the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the key right by 3 bits within a byte, then mixes in the decoded character, so
          // each position depends on all earlier positions of the same parity and characters must
          // be processed in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      resolvedStrings[index] = result
      return result
    }
  }

  val socket: DatagramSocketWrapper = DatagramSocketWrapper(lifetime)

  /**
   * send looks up channels here and inbound packets look them up in peersByChannel, so a channel
   * present in only one map works in one direction only.
   */
  val channelsByPeer = ConcurrentHashMap<InetSocketAddress, ChannelInfo>()
  val permissionsByPeer = ConcurrentHashMap<InetSocketAddress, PermissionInfo>()

  /**
   * One handler per address; registering again for the same address replaces the previous handler.
   */
  private val advisesByPeer = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()

  private val remainingPacketsAdvise = Signal<TurnPacketEvent>()

  /**
   * Several handlers may share one message type, and each gets every matching message.
   */
  private val messageEvents: MultiMap<Char, (Message) -> Unit> = MultiMap.createConcurrent()

  init {
    logger.info(decryptString(-1259335577, 1259307715, -1259326528) + turnServerAddress)
    socket.adviseOnSpecificAddressPackets(lifetime, turnServerAddress) { turnServerPacketHandler(it) }
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localAddress

  /**
   * Each packet goes to exactly one destination: the handler for its address if one is registered,
   * otherwise the remaining-packets signal.
   */
  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    val handler = advisesByPeer[peerAddress]
    if (handler == null) {
      remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
    }
    else {
      handler(data)
    }
  }

  fun adviseOnSpecificMessages(
    adviseLifetime: Lifetime,
    messageTypes: Array<Char>,
    handler: (Message) -> Unit
  ) {
    messageTypes.forEach {
      adviseOnSpecificMessage(adviseLifetime, it, handler)
    }
  }

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPacketsAdvise.advise(adviseLifetime) {
      handler(it.address, it.data)
    }
  }

  override fun adviseOnSpecificAddressPackets(
    adviseLifetime: Lifetime,
    address: InetSocketAddress,
    handler: (ByteArray) -> Unit,
  ) {
    // Removal is keyed by address alone, so ending this lifetime removes whichever handler is
    // registered for the address at that moment.
    adviseLifetime.bracketIfAlive(
      { advisesByPeer[address] = handler },
      { advisesByPeer.remove(address) }
    )
  }

  /**
   * A bound channel takes priority; otherwise the relay's own address gets raw data and all other
   * peers get a Send indication.
   */
  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    val channel = channelsByPeer[address]
    if (channel != null) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(329981479, -329988423, 329989515) + channel.channelNumber.toHex() +
                     decryptString(329981496, 329996128, 329989515) + address)
      }
      // Always sent to the relay rather than to the peer; the relay strips the channel header and
      // forwards the payload.
      socket.send(
        buffer = TurnChannelPacketUtils.formatPacket(channel.channelNumber, buffer),
        address = turnServerAddress
      )
    }
    else if(address == turnServerAddress) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(329981497, -330000671, 329989515) + address)
      }
      socket.send(buffer, address)
    }
    else {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(329981498, 329991084, 329989515) + address)
      }
      // The peer address goes inside the indication, encoded with stunStack, and the datagram
      // itself goes to the relay.
      val addr = TransportAddress(address, Transport.UDP)
      val messageIndication: Indication = SendIndication(addr, buffer).create()
      val encoded: ByteArray = messageIndication.encode(stunStack)
      socket.send(
        buffer = encoded,
        address = turnServerAddress
      )
    }
  }

  private fun turnServerPacketHandler(packet: ByteArray) {
    // The number is read before the type is known; only a match in peersByChannel decides that the
    // packet is channel data.
    val channelNumber = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)

    if (peersByChannel.containsKey(channelNumber)) {
      val channel = peersByChannel.getValue(channelNumber)
      val data = TurnChannelPacketUtils.getDataFromPacket(packet)
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1152815814, 1152811435, -1152823667) + channel)
      }
      dispatchDataFromPeer(
        peerAddress = channel.peerAddress,
        data = data,
      )
      return
    }

    // Packets that fail to decode are logged and dropped, so no handler sees them.
    val message = try {
      Message.decode(packet, 0, packet.size)
    }
    catch (e: StunException) {
      logger.error(decryptString(-1152815816, -1152835553, -1152823667), e)
      return
    }

    val handlers = messageEvents[message.messageType]
    logger.debug {
      decryptString(-1152815818, 1152830479, -1152823667) + message.messageType.toHex() +
      decryptString(-1152815817, 1152839595, -1152823667) + handlers.size
    }

    // With no handler for the type the message is logged as a warning and discarded.
    if (handlers.isEmpty()) {
      logger.warn(decryptString(-1152815820, 1152812321, -1152823667) + message.messageType.toHex())
      return
    }

    handlers.forEach {
      it.invoke(message)
    }
  }

  private fun adviseOnSpecificMessage(adviseLifetime: Lifetime, messageType: Char, handler: (Message) -> Unit) {
    // Removal takes both the type and the handler, so other handlers registered for the same type
    // stay in place.
    adviseLifetime.bracketIfAlive({ messageEvents.putValue(messageType, handler) }, { messageEvents.remove(messageType, handler) })
  }

  private fun Char.toHex(): String {
    // The character's code is passed as a Short for the decoded format string.
    return String.format(decryptString(881035629, 881042089, 881044181), this.code.toShort())
  }

}
