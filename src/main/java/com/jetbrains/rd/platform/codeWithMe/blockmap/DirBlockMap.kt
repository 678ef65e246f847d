/*
 * A serializable record of file and chunk entries, with chunk-size limits and an algorithm name
 * that all have defaults. The default algorithm name comes from a 17-slot string table in the
 * companion object. The companion's init fills that table before `decodeString` can run, and
 * `decodeString` turns a slot into text on first use and caches the result.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each one as optional when
 * decoding.
 */
@Serializable
data class DirBlockMap(
  val fileInfos: List<FileInfo> = emptyList(),
  val chunks: List<ChunkInfo> = emptyList(),
  val algorithm: String = decodeString(-1978632720 - -183, 1978632720 - 2151, 64508092469166L.toInt()),
  val minSize: Int = 512,
  val maxSize: Int = 16 * 1024,
  val normalSize: Int = 2048
) {
  companion object {
    // Position-dependent XOR applied while unpacking the string table.
    private val UNPACK_KEYS = intArrayOf(65, 14, 25, 56, 87, 67, 22)

    // Byte substitution that picks the start value of each string's key stream.
    private val SUBSTITUTION = intArrayOf(
      155, 64, 113, 238, 119, 201, 204, 61, 219, 44,
      188, 193, 138, 43, 91, 115, 156, 12, 128, 198,
      111, 243, 131, 225, 130, 227, 236, 45, 218, 230,
      203, 123, 110, 86, 69, 133, 214, 90, 246, 250,
      178, 122, 151, 82, 73, 144, 81, 160, 125, 196,
      83, 167, 108, 7, 60, 173, 23, 93, 74, 240,
      251, 211, 254, 241, 68, 118, 46, 56, 87, 105,
      8, 32, 103, 217, 169, 220, 114, 199, 176, 96,
      101, 5, 207, 223, 150, 63, 216, 98, 145, 186,
      39, 15, 0, 70, 174, 213, 190, 92, 171, 210,
      248, 166, 14, 84, 205, 20, 195, 183, 127, 109,
      77, 187, 31, 234, 184, 142, 189, 13, 182, 25,
      102, 106, 47, 17, 202, 65, 146, 235, 141, 152,
      149, 222, 239, 121, 192, 67, 79, 159, 255, 26,
      124, 2, 85, 11, 221, 147, 237, 191, 137, 136,
      66, 97, 172, 36, 9, 58, 4, 226, 53, 6,
      27, 18, 179, 242, 10, 42, 99, 139, 165, 162,
      19, 247, 16, 35, 224, 212, 134, 59, 244, 78,
      177, 49, 148, 24, 33, 157, 1, 116, 194, 181,
      175, 30, 180, 28, 126, 3, 249, 164, 228, 233,
      94, 185, 215, 29, 206, 75, 232, 57, 76, 158,
      100, 209, 197, 135, 48, 245, 95, 231, 154, 208,
      54, 41, 140, 62, 200, 120, 168, 143, 50, 72,
      229, 52, 40, 71, 112, 51, 129, 88, 55, 37,
      22, 80, 107, 38, 132, 252, 163, 253, 21, 161,
      117, 153, 89, 104, 34, 170
    )

    /**
     * Filled once in init and only read afterwards; `decodedStrings` has the same size and each
     * slot stays null until it is decoded.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(17)
      // The second `unpack` call starts at the count the first one returns, so their entries land
      // in consecutive slots.
      val count = unpack("", '\t', 23, strings, 0)
      unpack("", '\n', 82, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    // Splits a packed string of length-prefixed chunks (the first length is passed separately) into the table.
    private fun unpack(packed: String, firstLength: Char, base: Int, into: Array<String?>, start: Int): Int {
      var count = start
      // Starting at -1 makes the first increment land on 0; each later increment steps over the
      // one-char length prefix.
      var position = -1
      var length = firstLength.code
      do {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The key for a character is `base` XOR `UNPACK_KEYS[j % 7]`, so it repeats every seven
          // characters within a chunk.
          chars[j] = (chars[j].code xor (base xor UNPACK_KEYS[j % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        position += length
        if (position < packed.length) {
          length = packed[position].code
        }
      } while (position < packed.length)
      return count
    }

    // Decodes a table entry once and caches it.
    private fun decodeString(slotKey: Int, cipherKey: Int, seed: Int): String {
      // The slot is the low 16 bits of this XOR and must fall below 17 to index the tables.
      val slot = (slotKey xor seed xor 0xffffb90a.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = cipherKey xor seed
      // Even and odd positions get separate keys, taken from the low and high bytes of `mixed`
      // minus `shift` and wrapped into 0..255, e.g. 10 − 20 → 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded
          // character, e.g. key 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
