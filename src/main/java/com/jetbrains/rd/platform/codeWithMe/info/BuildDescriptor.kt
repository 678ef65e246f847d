/*
 * Describes a build with a name, version, optional date, revision, session entries and bit flags,
 * and serializes it to a Base64 string. The companion holds a string table that is unpacked on
 * first access and a per-slot cache of decoded strings. The name checks, the display-name mapping
 * and toString all build their text through decodeString. toBase64 drives writeTo, which writes
 * the fields in a fixed order and then lets each entry write itself.
 */
package com.jetbrains.rd.platform.codeWithMe.info

import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.util.Base64
import java.util.Date

data class BuildDescriptor(
  val name: String,
  val version: String,
  val date: Date?,
  val revision: Int,
  val entries: List<SessionInfo>,
  val flags: Int
) {
  /**
   * VERSION is not read anywhere in the shown code.
   */
  companion object DateEncoder {
    const val VERSION = 1

    // Per-position XOR keys used while unpacking the string table
    private val CHUNK_KEYS = intArrayOf(85, 101, 44, 2, 89, 70, 65)

    // Substitution table selected by the first character of an encrypted string
    private val STRING_KEYS = intArrayOf(
      232, 16, 9, 158, 97, 96, 37, 194, 239, 218, 209, 33, 133, 72, 6, 119,
      121, 255, 114, 52, 179, 230, 36, 246, 242, 93, 229, 43, 100, 138, 80, 106,
      157, 252, 140, 197, 12, 240, 131, 81, 187, 94, 135, 254, 29, 91, 238, 241,
      249, 53, 27, 248, 59, 221, 0, 7, 211, 3, 193, 127, 226, 161, 48, 176,
      164, 235, 202, 243, 35, 198, 136, 191, 236, 120, 160, 2, 204, 207, 23, 113,
      148, 124, 62, 22, 86, 98, 190, 166, 250, 34, 63, 65, 30, 175, 32, 228,
      38, 28, 122, 253, 147, 216, 79, 107, 188, 168, 50, 162, 18, 87, 84, 111,
      1, 186, 189, 199, 54, 5, 167, 130, 17, 89, 215, 60, 25, 149, 41, 196,
      195, 224, 210, 171, 15, 40, 78, 73, 220, 172, 90, 61, 57, 170, 49, 125,
      137, 45, 200, 173, 234, 205, 116, 24, 19, 183, 182, 118, 203, 134, 47, 212,
      214, 55, 208, 163, 117, 21, 142, 92, 153, 178, 185, 88, 231, 156, 159, 145,
      237, 85, 180, 95, 105, 39, 227, 165, 177, 115, 42, 13, 225, 51, 76, 201,
      68, 181, 75, 169, 233, 132, 251, 66, 146, 192, 70, 150, 26, 108, 77, 103,
      184, 11, 8, 245, 110, 206, 222, 99, 174, 144, 154, 139, 223, 67, 44, 217,
      126, 109, 102, 74, 83, 112, 69, 71, 152, 82, 104, 247, 141, 151, 129, 10,
      219, 244, 46, 213, 20, 143, 128, 101, 58, 123, 155, 31, 4, 64, 14, 56
    )

    // Strings are stored encrypted and decoded lazily on first use
    private val stringTable: Array<String?> by lazy { decryptStringTable() }
    /**
     * Memo of decoded strings, indexed by the same slot as stringTable, so each slot is decoded at
     * most once.
     */
    private val stringCache = arrayOfNulls<String>(20)

    /**
     * Converts milliseconds to whole seconds as an Int, so 1500 ms becomes 1; a null date becomes
     * 0.
     */
    fun encode(date: Date?): Int = date?.let { (it.time / 1000).toInt() } ?: 0

    private fun decryptStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(20)
      var count = 0

      // Each packed block holds length-prefixed chunks; the first chunk's length is fixed
      fun unpack(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with the block key combined with a position key that repeats
            // every 7 characters.
            chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          length = data[offset].code
          offset++
        }
      }

      unpack("", 14, 105)
      unpack("", 10, 27)
      return table
    }

    private fun decodeString(index: Int, seed: Int, salt: Long): String {
      val key = salt.toInt()
      // The slot must fall within the 20-entry tables; a slot outside that range throws, and an
      // empty slot fails the non-null assertion.
      val slot = (index xor key xor 0x6a5) and 0xffff
      stringCache[slot]?.let { return it }

      val chars = stringTable[slot]!!.toCharArray()
      val shift = STRING_KEYS[chars[0].code and 0xff]
      val mixed = seed xor key
      // Subtracting the shift wraps modulo 256, so a low byte of 10 with a shift of 30 gives -20,
      // which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The next key is the old key rotated right by 3 within 8 bits, then XORed with the
          // character just decoded, so even and odd positions form two separate chains.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }

      val decoded = String(chars).intern()
      stringCache[slot] = decoded
      return decoded
    }
  }

  /**
   * Compares the name against two strings decoded from the table.
   */
  val isDefaultName: Boolean get() = name == decodeString(-2002019572, -2002025979, 127653015952810)
                                     || name == decodeString(-2002019573, -2001996090, 127653015952810)

  /**
   * Maps two decoded names to two other decoded names and passes any other name through unchanged.
   */
  val displayName: String get() = when (name) {
    decodeString(658880467, 658867917, 97049739899251) -> decodeString(658880464, -658871721, 97049739899251)
    decodeString(658880465, -658881799, 97049739899251) -> decodeString(658880478, 658877578, 97049739899251)
    else -> name
  }

  /**
   * Infix and binds tighter than !=, so this tests (flags and flagMask) != 0, which is true when
   * any masked bit is set.
   */
  fun hasFlag(flagMask: Int) = flags and flagMask != 0

  /**
   * Writes the fields into an in-memory buffer, then Base64-encodes the bytes into an ASCII
   * string.
   */
  fun toBase64() = ByteArrayOutputStream().also { writeTo(DataOutputStream(it)) }.let { Base64.getEncoder().encode(it.toByteArray()).toString(Charsets.UTF_8) }

  private fun writeTo(out: DataOutput) {
    out.writeInt(flags)
    // writeUTF adds a 2-byte length prefix and throws UTFDataFormatException when the encoded
    // string exceeds 65535 bytes.
    out.writeUTF(name)
    out.writeUTF(version)
    out.writeInt(DateEncoder.encode(date))
    out.writeInt(revision)

    // Writing the count first lets a reader know how many entries follow.
    out.writeInt(entries.size)
    entries.forEach {
      it.writeTo(out)
    }
  }

  override fun toString(): String {
    // Joins fixed text pieces decoded from the table with each field value in turn.
    return decodeString(-1133755717, -1133744792, 112698808091664) +
           name +
           decodeString(-1133755718, -1133743859, 112698808091664) +
           version +
           decodeString(-1133755739, -1133771669, 112698808091664) +
           date +
           decodeString(-1133755740, -1133765322, 112698808091664) +
           revision +
           decodeString(-1133755737, 1133765485, 112698808091664) +
           entries +
           decodeString(-1133755738, -1133747352, 112698808091664) +
           flags +
           ""
  }
}
