/*
 * Holds the state of one allocation: a lifetime definition, a username and password, the relayed
 * and mapped addresses, a mutable lifetime in seconds, and an expiration instant computed from
 * that lifetime. Building an instance sets the expiration from the supplied seconds right away.
 * Each later call to updateAllocationLifetimeFromNow replaces both the seconds counter and the
 * expiration, then logs them. isRefreshRequired compares the current time against the expiration
 * minus a two-minute margin. Log and toString texts come from companion tables that are filled at
 * class load, transformed on first use and then cached per index.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances of this class are mutable. Allocation instances encapsulate credentials, which are used to refresh
 * the underlying allocation, allocation lifetime
 */
data class AllocationInfo(val lifetime: LifetimeDefinition,
                          val allocationLifetimeSeconds: AtomicInteger,
                          val username: String,
                          val password: String,
                          val relayedAddress: InetSocketAddress,
                          val mappedAddress: InetSocketAddress) {

  companion object {
    /**
     * Both arrays have 21 slots. The init block fills encodedStrings, and decodedStrings caches
     * each transformed result under the same index.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(21)
    private val decodedStrings: Array<String?> = arrayOfNulls(21)

    init {
      // Both packed tables are unpacked one after another into the same array of encoded strings
      val count = unpackStrings("", 8, 58, encodedStrings, 0)
      // The second table starts at the index returned by the first call, so the segments of both
      // tables land one after another without overlapping.
      unpackStrings("", 13, 33, encodedStrings, count)
    }

    private val logger = Logger.getInstance(AllocationInfo::class.java)
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())

    /**
     * Splits a packed table into its segments and stores them in [target] starting at [start].
     * Every segment after the first one is preceded by a char holding its length.
     * Returns the index after the last stored segment.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // The index starts at -1 so that the increment at the top of the loop lands on 0 for the
      // first segment. Later increments step past the length char that was just read.
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        // Worked example with firstLength 8: the segment covers chars 0..7, and index becomes 8,
        // which holds the next length. The next pass moves index to 9.
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with the key combined with a per-position mask. The mask repeats
          // every 7 positions, so position 7 uses the same mask as position 0.
          chars[i] = (chars[i].code xor (key xor segmentMask(i % 7))).toChar()
        }
        target[count++] = String(chars).intern()
        index += length
        // The loop ends when no length char remains after the segment.
        if (index >= packed.length) {
          return count
        }
        length = packed[index].code
      }
    }

    /**
     * The callers pass i % 7, so the else branch only serves position 6.
     */
    private fun segmentMask(position: Int): Int {
      return when (position) {
        0 -> 87
        1 -> 108
        2 -> 88
        3 -> 102
        4 -> 104
        5 -> 125
        else -> 11
      }
    }

    /**
     * Decodes the encoded string selected by [id] and [salt] once and caches the result.
     */
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The table index is the 16-bit result of id XOR salt XOR a constant. Every id and salt pair
      // a caller passes must land in 0..20, or the array access throws.
      val index = (id xor salt xor 0x2ef4) and 0xffff
      // A cached result is returned at once, so each index is transformed at most once.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first char selects an offset through keyOffset.
      val offset = keyOffset(chars[0].code and 0xff)
      val mixed = seed xor salt
      // evenKey comes from the low byte of seed XOR salt, and oddKey comes from the second byte.
      // The offset is subtracted and the result wrapped into 0..255. For example, a byte of 5 with
      // an offset of 13 gives -8, which becomes 248.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the char just produced, so
          // each output depends on the ones before it. Even and odd positions keep separate
          // chains.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps the bytes 0..254 to table values. Because the caller masks its input to 0..255, the
     * else branch only serves 255.
     */
    private fun keyOffset(value: Int): Int {
      return when (value) {
        0 -> 13; 1 -> 108; 2 -> 20; 3 -> 183; 4 -> 80; 5 -> 35; 6 -> 56; 7 -> 112
        8 -> 79; 9 -> 53; 10 -> 212; 11 -> 33; 12 -> 37; 13 -> 69; 14 -> 198; 15 -> 113
        16 -> 179; 17 -> 131; 18 -> 241; 19 -> 26; 20 -> 181; 21 -> 254; 22 -> 73; 23 -> 109
        24 -> 252; 25 -> 219; 26 -> 47; 27 -> 43; 28 -> 144; 29 -> 39; 30 -> 186; 31 -> 50
        32 -> 147; 33 -> 239; 34 -> 7; 35 -> 237; 36 -> 38; 37 -> 192; 38 -> 30; 39 -> 64
        40 -> 154; 41 -> 214; 42 -> 63; 43 -> 171; 44 -> 155; 45 -> 97; 46 -> 48; 47 -> 86
        48 -> 74; 49 -> 23; 50 -> 153; 51 -> 240; 52 -> 168; 53 -> 25; 54 -> 10; 55 -> 158
        56 -> 24; 57 -> 245; 58 -> 95; 59 -> 19; 60 -> 180; 61 -> 15; 62 -> 105; 63 -> 88
        64 -> 55; 65 -> 22; 66 -> 135; 67 -> 32; 68 -> 176; 69 -> 82; 70 -> 206; 71 -> 162
        72 -> 216; 73 -> 167; 74 -> 96; 75 -> 140; 76 -> 9; 77 -> 107; 78 -> 125; 79 -> 255
        80 -> 152; 81 -> 103; 82 -> 68; 83 -> 21; 84 -> 148; 85 -> 244; 86 -> 170; 87 -> 130
        88 -> 188; 89 -> 204; 90 -> 0; 91 -> 156; 92 -> 227; 93 -> 100; 94 -> 203; 95 -> 8
        96 -> 231; 97 -> 165; 98 -> 208; 99 -> 120; 100 -> 34; 101 -> 222; 102 -> 169; 103 -> 253
        104 -> 134; 105 -> 71; 106 -> 149; 107 -> 163; 108 -> 243; 109 -> 251; 110 -> 101; 111 -> 202
        112 -> 136; 113 -> 6; 114 -> 229; 115 -> 164; 116 -> 177; 117 -> 115; 118 -> 29; 119 -> 123
        120 -> 142; 121 -> 233; 122 -> 247; 123 -> 89; 124 -> 187; 125 -> 174; 126 -> 194; 127 -> 27
        128 -> 128; 129 -> 200; 130 -> 91; 131 -> 40; 132 -> 65; 133 -> 146; 134 -> 57; 135 -> 234
        136 -> 129; 137 -> 106; 138 -> 76; 139 -> 94; 140 -> 102; 141 -> 70; 142 -> 137; 143 -> 205
        144 -> 110; 145 -> 199; 146 -> 72; 147 -> 217; 148 -> 1; 149 -> 104; 150 -> 173; 151 -> 122
        152 -> 196; 153 -> 11; 154 -> 225; 155 -> 159; 156 -> 242; 157 -> 45; 158 -> 116; 159 -> 175
        160 -> 117; 161 -> 16; 162 -> 2; 163 -> 221; 164 -> 211; 165 -> 49; 166 -> 5; 167 -> 41
        168 -> 228; 169 -> 197; 170 -> 150; 171 -> 124; 172 -> 98; 173 -> 61; 174 -> 218; 175 -> 66
        176 -> 184; 177 -> 126; 178 -> 178; 179 -> 166; 180 -> 111; 181 -> 62; 182 -> 118; 183 -> 172
        184 -> 127; 185 -> 191; 186 -> 12; 187 -> 84; 188 -> 93; 189 -> 121; 190 -> 235; 191 -> 220
        192 -> 185; 193 -> 42; 194 -> 58; 195 -> 161; 196 -> 36; 197 -> 138; 198 -> 92; 199 -> 238
        200 -> 77; 201 -> 160; 202 -> 54; 203 -> 44; 204 -> 210; 205 -> 31; 206 -> 215; 207 -> 59
        208 -> 51; 209 -> 119; 210 -> 193; 211 -> 114; 212 -> 151; 213 -> 182; 214 -> 139; 215 -> 250
        216 -> 85; 217 -> 195; 218 -> 249; 219 -> 189; 220 -> 132; 221 -> 83; 222 -> 3; 223 -> 90
        224 -> 99; 225 -> 190; 226 -> 209; 227 -> 246; 228 -> 87; 229 -> 60; 230 -> 223; 231 -> 52
        232 -> 157; 233 -> 75; 234 -> 67; 235 -> 46; 236 -> 143; 237 -> 145; 238 -> 232; 239 -> 133
        240 -> 14; 241 -> 248; 242 -> 28; 243 -> 207; 244 -> 4; 245 -> 78; 246 -> 17; 247 -> 201
        248 -> 81; 249 -> 141; 250 -> 18; 251 -> 230; 252 -> 224; 253 -> 236; 254 -> 213
        else -> 226
      }
    }
  }

  /**
   * The value set here is replaced at once by the init block below.
   */
  private val allocationExpiration: AtomicReference<Instant> = AtomicReference(Instant.now())

  init {
    // Property initializers and init blocks run in declaration order, so allocationExpiration
    // already exists when this call uses it.
    updateAllocationLifetimeFromNow(allocationLifetimeSeconds.get())
  }

  /**
   * Returns the live reference rather than a snapshot, so callers can read or replace the
   * expiration directly.
   */
  fun getAllocationExpiration(): AtomicReference<Instant> {
    return allocationExpiration
  }

  fun updateAllocationLifetimeFromNow(lifetimeSeconds: Int) {
    // toInt keeps only the low 32 bits of the literal.
    val salt = 31093666821183L.toInt()
    allocationLifetimeSeconds.set(lifetimeSeconds)
    // Works in whole seconds and drops the fraction. For example, now = 1000 and lifetimeSeconds =
    // 600 give an expiration of 1600.
    val newExpirationSeconds = Instant.now().epochSecond + lifetimeSeconds
    allocationExpiration.set(Instant.ofEpochSecond(newExpirationSeconds))
    val expiration = allocationExpiration.get()
    val formattedExpirationDate = dateFormatter.format(expiration)
    val expirationSeconds = expiration.epochSecond
    logger.info(decodeString(-1896408371, -1896411438, salt) + formattedExpirationDate +
                decodeString(-1896408372, 1896396864, salt) + lifetimeSeconds +
                decodeString(-1896408381, -1896404093, salt) + expirationSeconds +
                decodeString(-1896408382, 1896407350, salt))

  }

  /**
   * Checks if this allocation should be refreshed: it must still be alive and expire within two minutes
   */
  fun isRefreshRequired(): Boolean {
    // An allocation whose lifetime has ended never asks for a refresh.
    if (lifetime.isNotAlive) {
      return false
    }
    val nowInSeconds = Instant.now().epochSecond
    val safeRefreshIntervalBeforeExpirationSeconds = Duration.ofMinutes(2).toSeconds()
    // With an expiration of 1600 and a margin of 120, this returns true from second 1480 on, and
    // it stays true after the allocation has expired.
    return nowInSeconds >= allocationExpiration.get().epochSecond - safeRefreshIntervalBeforeExpirationSeconds
  }

  /**
   * Replaces the data-class toString. It shows the addresses, the lifetime seconds and the
   * formatted expiration, but not the username or password.
   */
  override fun toString(): String {
    val salt = 76246455869507L.toInt()
    val expiration = dateFormatter.format(allocationExpiration.get())
    return decodeString(-2098540867, -2098550685, salt) + relayedAddress +
           decodeString(-2098540868, 2098532233, salt) + mappedAddress +
           decodeString(-2098540869, -2098557428, salt) + allocationLifetimeSeconds +
           decodeString(-2098540870, -2098536410, salt) + expiration
  }
}
