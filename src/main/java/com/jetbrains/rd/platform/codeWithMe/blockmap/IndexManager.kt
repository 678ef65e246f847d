/*
 * Keeps a block-map index on disk under storagePath for each registered directory, stored with
 * kotlinx ProtoBuf. register builds a DirBlockMap for a directory and writes it to an index file.
 * It also writes the directory's own path to a second file in the same folder, so getAllIndexes
 * can map each stored folder back to its source directory. Both get and register first run a
 * staleness check, which deletes an index once anything under its directory is newer than it.
 * Message texts and file names come from the companion decoder, which decodes each slot once and
 * caches the result.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class IndexManager(private val storagePath: String) {

  /**
   * Creates the storage root, including missing parents, so getAllIndexes can list it before any
   * register call.
   */
  init {
    if (Files.notExists(Paths.get(storagePath))) {
      Files.createDirectories(Paths.get(storagePath))
    }
  }

  /**
   * Returns the stored map if it is still current. Otherwise it rebuilds the map with
   * createDirBlockMap and writes it out. A stale index has already been deleted by
   * isBlockMapExists, so the createFile branch runs again.
   */
  fun register(dir: String): DirBlockMap {
    if (isBlockMapExists(dir)) {
      return get(dir)
    }
    // A missing source directory is an error, not an empty map.
    if (Files.notExists(Paths.get(dir))) {
      throw RuntimeException(
        decodeString(886672157, -886693558, 91189858930127L) + dir +
          decodeString(886672158, -886669483, 91189858930127L)
      )
    }
    val info = createDirBlockMap(dir)
    val indexPath = getPathToIndex(dir)
    if (!Files.exists(indexPath.parent)) {
      Files.createDirectories(indexPath.parent)
    }
    if (Files.notExists(indexPath)) {
      Files.createFile(indexPath)
    }
    // newOutputStream truncates any old content before the ProtoBuf bytes are written.
    Files.newOutputStream(indexPath).buffered().use { it.write(ProtoBuf.encodeToByteArray(info)) }
    val dirPath = indexPath.parent.resolve(decodeString(886672149, -886696230, 91189858930127L))
    if (Files.notExists(dirPath)) {
      Files.createFile(dirPath)
    }
    // Kotlin's toByteArray writes UTF-8, which matches the UTF_8 decode in getAllIndexes.
    Files.newOutputStream(dirPath).use { it.write(dir.toByteArray()) }
    return info
  }

  /**
   * A duplicate entry is registered again and keeps a single key. A failure on any directory stops
   * the remaining ones.
   */
  fun register(dirs: List<String>): Map<String, DirBlockMap> {
    return dirs.associateWith { register(it) }
  }

  /**
   * Throws if the index is missing or stale. A stale index is deleted as a side effect of the
   * check.
   */
  fun get(dir: String): DirBlockMap {
    if (!isBlockMapExists(dir)) {
      throw RuntimeException(decodeString(962354068, 962349582, 9095778393428L) + dir + "")
    }
    val bytes = getPathToIndex(dir).toFile().inputStream().use { it.readAllBytes() }
    return ProtoBuf.decodeFromByteArray(bytes)
  }

  fun getAllIndexes(): Map<String, DirBlockMap> {
    // Every entry under storagePath is treated as an index folder that holds the path file. Each
    // directory then goes through get, so a single stale directory makes the whole call throw.
    return File(storagePath).list()!!.associate {
      val dirPath = Paths.get(storagePath, it).resolve(decodeString(886672149, -886696230, 91189858930127L))
      val dir = dirPath.toFile().inputStream().use { it.readAllBytes() }.let { String(it, StandardCharsets.UTF_8) }
      dir to get(dir)
    }
  }

  /**
   * walkTopDown visits dir itself and everything below it. Any timestamp strictly newer than the
   * index counts as modified: with the index written at time t, a file touched at t+5s deletes the
   * index and returns false.
   */
  private fun isBlockMapExists(dir: String): Boolean {
    val indexPath = getPathToIndex(dir)
    if (!Files.exists(indexPath)) {
      return false
    }
    val indexTime = Files.getLastModifiedTime(indexPath)
    val isModified = File(dir).walkTopDown().any { Files.getLastModifiedTime(it.toPath()) > indexTime }
    if (isModified) {
      Files.delete(indexPath)
    }
    return !isModified
  }

  private fun getPathToIndex(dir: String): Path {
    // Each directory gets its own folder named by getPathHash(dir), which holds the index file and
    // the path file.
    return Paths.get(storagePath, getPathHash(dir)).resolve(decodeString(-477607558, 477611134, 73667756674995L))
  }

  private companion object {
    private val KEYS = intArrayOf(19, 59, 76, 109, 125, 46, 10)
    private val SHIFTS = intArrayOf(
      40, 24, 178, 39, 90, 21, 100, 196, 59, 85,
      60, 56, 95, 157, 167, 3, 251, 108, 180, 75,
      205, 57, 93, 164, 51, 97, 86, 13, 143, 175,
      72, 2, 168, 138, 119, 185, 106, 41, 183, 46,
      45, 25, 246, 156, 154, 84, 80, 228, 89, 241,
      110, 158, 141, 227, 206, 16, 231, 250, 237, 64,
      184, 11, 117, 91, 238, 121, 149, 103, 88, 82,
      118, 102, 247, 182, 112, 54, 252, 31, 211, 229,
      190, 207, 179, 113, 224, 217, 29, 203, 98, 137,
      53, 0, 163, 132, 172, 10, 26, 235, 62, 76,
      87, 81, 204, 127, 139, 239, 230, 208, 192, 243,
      155, 69, 234, 244, 146, 126, 225, 20, 83, 242,
      134, 177, 111, 166, 4, 199, 215, 216, 191, 6,
      34, 131, 67, 210, 105, 19, 226, 128, 144, 232,
      42, 214, 135, 240, 50, 35, 115, 92, 9, 150,
      12, 7, 23, 220, 223, 8, 22, 123, 74, 44,
      197, 109, 140, 236, 170, 218, 96, 174, 15, 1,
      195, 30, 79, 33, 43, 245, 78, 14, 233, 49,
      27, 173, 248, 176, 36, 212, 255, 66, 107, 219,
      187, 68, 193, 122, 142, 28, 63, 125, 161, 145,
      147, 254, 222, 71, 104, 249, 124, 198, 94, 221,
      37, 129, 32, 188, 253, 181, 209, 186, 65, 213,
      133, 200, 55, 58, 99, 47, 77, 116, 61, 70,
      151, 48, 120, 101, 5, 159, 18, 38, 171, 160,
      153, 148, 136, 114, 52, 17, 202, 130, 201, 162,
      169, 189, 152, 73, 165
    )

    // Two data blocks of length-prefixed segments; each segment is XOR-ed with its block key and KEYS.
    private val decodedStrings: Array<String?> = run {
      // Segments are read back to back, and the char right after each segment gives the next
      // segment's length. When the first block runs out, the second block starts with its own
      // length and key, and decoding stops once that block is used up.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var size = 11
      var key = 110
      var pos = -1
      var lastBlock = false
      while (true) {
        pos++
        val chars = data.substring(pos, pos + size).toCharArray()
        var idx = 0
        do {
          // Each char is XORed with the block key combined with KEYS, cycled every 7 positions.
          chars[idx] = (chars[idx].code xor (key xor KEYS[idx % 7])).toChar()
          idx++
        } while (idx < chars.size)
        strings[count++] = String(chars).intern()
        pos += size
        if (pos < data.length) {
          size = data[pos].code
          continue
        }
        if (lastBlock) {
          break
        }
        data = ""
        size = 15
        key = 109
        pos = -1
        lastBlock = true
      }
      strings
    }

    private val decodedCache = arrayOfNulls<String>(32)

    /**
     * Indexes 0 to 254 read the table, and 255 or above take the fixed value.
     */
    private fun shiftFor(v: Int): Int = if (v < 255) SHIFTS[v] else 194

    // Strings are kept obfuscated and decoded on first use.
    private fun decodeString(offset: Int, length: Int, seed: Long): String {
      // Only the low 16 bits are kept, and the cache and the decoded strings share this index.
      val slot = (offset xor seed.toInt() xor 0xFFFF86D7.toInt()) and 0xFFFF
      if (decodedCache[slot] == null) {
        val chars = decodedStrings[slot]!!.toCharArray()
        val shift = shiftFor(chars[0].code and 0xFF)
        val mixed = length xor seed.toInt()
        // A negative result wraps into 0..255: a low byte of 10 with a shift of 40 gives -30, then
        // 226.
        var evenKey = (mixed and 0xFF) - shift
        if (evenKey < 0) {
          evenKey += 0x100
        }
        var oddKey = ((mixed and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 0x100
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and XORed with the char just produced,
            // so each output depends on the earlier chars of the same parity. For example, 0x01
            // rotates to 0x20.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xFF
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xFF
          }
        }
        // Decoding runs once per slot, and later calls return the cached string.
        decodedCache[slot] = String(chars).intern()
      }
      return decodedCache[slot]!!
    }
  }
}
