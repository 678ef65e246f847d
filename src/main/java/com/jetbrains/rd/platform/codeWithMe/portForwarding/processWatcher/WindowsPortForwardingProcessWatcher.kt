/*
 * Lists the IPv4 TCP listening sockets on Windows that belong to a given set of process ids.
 * getPortsOfPids asks the IP Helper API through JNA for the owner-pid listener table. It sizes a
 * native buffer with a first call, retries while the needed size grows, then turns each matching
 * row into a ListeningPort. Log and precondition messages come from a packed string table in the
 * companion, unpacked at class load and decrypted per slot by decryptString on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.sun.jna.Memory
import com.sun.jna.platform.win32.IPHlpAPI
import com.sun.jna.platform.win32.IPHlpAPI.AF_INET
import com.sun.jna.platform.win32.IPHlpAPI.TCP_TABLE_CLASS.TCP_TABLE_OWNER_PID_LISTENER
import com.sun.jna.platform.win32.WinError.ERROR_INSUFFICIENT_BUFFER
import com.sun.jna.platform.win32.WinError.ERROR_INVALID_PARAMETER
import com.sun.jna.platform.win32.WinError.NO_ERROR
import com.sun.jna.ptr.IntByReference
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class WindowsPortForwardingProcessWatcher(pid: Long, handler: ListeningPortHandler, options: PortListeningOptions) :
  PortForwardingProcessWatcher(pid, handler, options) {
  init {
    val stringKey = 51994790268083L
    // require throws IllegalArgumentException when its condition is false, and builds the message
    // only in that case.
    require(lib != null || SystemInfoRt.isWindows) { decryptString(83810299, 83796439, stringKey.toInt()) }
  }

  override fun getPortsOfPids(pids: Set<Long>): Set<ListeningPort> {
    val stringKey = 67343983877280L
    val tcpTableSize = IntByReference()
    // With no buffer the API only writes the required byte count into tcpTableSize and normally
    // answers ERROR_INSUFFICIENT_BUFFER, which is why that code is not warned about below.
    var errorCode = IPHlpAPI.INSTANCE.GetExtendedTcpTable(null, tcpTableSize, false, AF_INET, TCP_TABLE_OWNER_PID_LISTENER, 0)
    // A malformed request is not retried; callers get an empty set instead of an exception.
    if (errorCode == ERROR_INVALID_PARAMETER || (errorCode == ERROR_INSUFFICIENT_BUFFER && lib != null)) {
      logger.error(decryptString(1103316974, -1103310767, stringKey.toInt()))
      return mutableSetOf()
    }
    if (errorCode != ERROR_INSUFFICIENT_BUFFER) {
      logger.warn(decryptString(1103316975, 1103327597, stringKey.toInt()) + errorCode)
    }
    while (true) {
      val bufferSize = tcpTableSize.value
      val buffer = Memory(bufferSize.toLong())
      // If the table grew since the size query, the API stores the new size in tcpTableSize, which
      // the check below compares against the buffer just used.
      errorCode = IPHlpAPI.INSTANCE.GetExtendedTcpTable(buffer, tcpTableSize, false, AF_INET, TCP_TABLE_OWNER_PID_LISTENER, 0)
      if (errorCode == ERROR_INVALID_PARAMETER || (errorCode == ERROR_INSUFFICIENT_BUFFER && lib != null)) {
        logger.error(decryptString(1103316972, -1103322029, stringKey.toInt()))
        return mutableSetOf()
      }
      // Other codes are only logged, and parsing still goes on.
      if (errorCode != NO_ERROR && errorCode != ERROR_INSUFFICIENT_BUFFER)
        logger.warn(decryptString(1103316973, 1103326616, stringKey.toInt()) + errorCode)
      // the required size grew in the meantime, retry with a bigger buffer
      if (bufferSize < tcpTableSize.value)
        continue
      // The table structure is read straight from the native buffer once it was at least the last
      // reported size.
      val tcpTable = IPHlpAPI.MIB_TCPTABLE_OWNER_PID(buffer)
      val listeningPorts = mutableSetOf<ListeningPort>()
      for (i in 0 until tcpTable.dwNumEntries) {
        val row = tcpTable.table[i]
        try {
          val processId = row.dwOwningPid.toLong()

          if (processId in pids) {
            val addressBytes = ByteBuffer.allocate(4).putInt(row.dwLocalAddr).array()
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
              addressBytes.reverse()
            val address = Inet4Address.getByAddress(addressBytes)

            val portBytes = ByteBuffer.allocate(4).putInt(row.dwLocalPort).array()
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
              portBytes.reverse()
            // Only the low 16 bits of dwLocalPort carry the port in network order. For 8080
            // (0x1F90) the int reads 0x0000901F, putInt gives 00 00 90 1F, reversal gives 1F 90 00
            // 00, and 31 * 256 + 144 = 8080.
            val port = (((portBytes[0].toInt() and 0xff) * 256) + (portBytes[1].toInt() and 0xff))

            listeningPorts.add(ListeningPort(InetSocketAddress(address.hostAddress, port), PortType.TCP, processId))
          }
        }
        catch (e: Exception) {
          // A row that fails to convert is logged and skipped, so the other rows are still
          // returned.
          logger.warn(decryptString(1103316960, -1103314840, stringKey.toInt()) + row, e)
        }
      }
      return listeningPorts
    }
  }

  companion object {
    private val lib = null
    private val seedTable = intArrayOf(
      137, 132, 255, 158, 183, 58, 161, 60, 239, 3,
      231, 152, 124, 7, 55, 18, 186, 39, 169, 166,
      0, 248, 52, 170, 185, 233, 113, 230, 11, 249,
      204, 238, 28, 62, 78, 246, 123, 85, 74, 63,
      213, 114, 121, 79, 160, 214, 228, 119, 59, 252,
      73, 71, 105, 106, 151, 100, 111, 31, 179, 188,
      168, 194, 120, 95, 150, 235, 253, 159, 84, 224,
      162, 70, 116, 24, 6, 177, 50, 251, 129, 133,
      130, 149, 191, 157, 184, 10, 146, 136, 226, 42,
      27, 245, 108, 83, 91, 22, 88, 109, 76, 203,
      134, 104, 54, 72, 164, 17, 180, 189, 82, 147,
      126, 47, 107, 20, 30, 209, 1, 142, 138, 199,
      35, 145, 156, 211, 112, 223, 32, 240, 64, 236,
      144, 198, 98, 115, 117, 172, 19, 41, 206, 202,
      101, 215, 176, 48, 46, 125, 128, 153, 12, 21,
      131, 68, 190, 5, 14, 13, 69, 94, 143, 208,
      227, 33, 219, 216, 225, 187, 241, 222, 38, 192,
      221, 182, 16, 43, 218, 102, 57, 49, 171, 103,
      237, 217, 122, 34, 9, 242, 163, 75, 173, 148,
      15, 254, 174, 210, 77, 67, 44, 26, 232, 250,
      195, 97, 89, 197, 178, 96, 56, 141, 36, 37,
      23, 51, 201, 200, 80, 247, 81, 53, 181, 234,
      90, 229, 212, 92, 155, 45, 220, 193, 244, 127,
      8, 86, 40, 93, 139, 140, 167, 205, 135, 207,
      154, 87, 118, 165, 25, 66, 2, 196, 61, 110,
      175, 243, 4, 65, 29, 99)
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Per-slot cache of decoded text; a slot stays null until its first lookup.
     */
    private val decryptedStrings = arrayOfNulls<String>(11)
    private val logger = PortForwardingProcessWatcher.logger

    // Splits the packed data into length-prefixed chunks and removes the first XOR layer of each chunk
    private fun unpackStrings(): Array<String?> {
      val mask = intArrayOf(49, 103, 31, 58, 110, 5, 83)
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var chunkLength = 7
      var salt = 22
      var index = -1
      var secondPart = false
      while (true) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        var j = 0
        do {
          // Each char is XORed with salt xor mask[j % 7], so in the first pass char 8 of a chunk
          // uses 22 xor mask[1].
          chars[j] = (chars[j].code xor (salt xor mask[j % 7])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        index += chunkLength
        if (index < data.length) {
          // The char after a chunk gives the next chunk's length; the first length is preset, 7 in
          // the first pass and 14 in the second.
          chunkLength = data[index].code
          continue
        }
        // count keeps running across both passes, so second-pass chunks follow the first-pass
        // ones.
        if (secondPart)
          return strings
        data = ""
        chunkLength = 14
        salt = 64
        index = -1
        secondPart = true
      }
    }

    // Decrypts a string of the table on first use and caches the result
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // Only the low 16 bits of first xor key xor the mask pick the slot.
      val slot = (first xor key xor 0xffffdb4a.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the chunk's first char selects the seed that offsets both starting keys.
        val seed = seedTable[chars[0].code and 0xff]
        val mixed = second xor key
        // The low byte minus the seed is wrapped into 0..255: a low byte of 10 and a seed of 20
        // give 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0)
          evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0)
          oddKey += 256
        // Even and odd positions use separate running keys; after each char its key is rotated
        // right by 3 within 8 bits and XORed with the decoded char.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
