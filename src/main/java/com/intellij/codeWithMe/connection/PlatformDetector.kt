/*
 * Maps the running OS and CPU architecture to a TargetPlatform, and builds the error text for
 * unsupported combinations from strings stored in encoded form. detectPlatform tests each OS and
 * architecture pair in turn. Only when none matches does it call decode, which reads the lazily
 * built encodedStrings table, derives two byte keys from the seed, the key and the first stored
 * character, and caches the result in decodedStrings by slot. Both tables hold two entries, so
 * every slot used must be 0 or 1.
 */
package com.intellij.codeWithMe.connection

import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import com.jetbrains.codeWithMe.platform.TargetPlatform

object PlatformDetector {
  fun detectPlatform(): TargetPlatform {
          // Keeps only the low 32 bits of the literal; the same value goes to both decode calls,
          // where it enters both the slot choice and the key mixing.
          val key = 77586181973298L.toInt()
          // Mac, Linux and Windows each accept Intel 64-bit and ARM 64-bit, so a 32-bit CPU or any
          // other OS reaches else. That branch throws IllegalStateException, whose message joins
          // two decoded fragments with SystemInfo.OS_NAME and CpuArch.CURRENT.
          return when {
      SystemInfo.isMac && CpuArch.isArm64() ->
          TargetPlatform.MacArm64

      SystemInfo.isMac && CpuArch.isIntel64() ->
          TargetPlatform.MacIntel64

      SystemInfo.isLinux && CpuArch.isIntel64() ->
          TargetPlatform.Linux64

      SystemInfo.isLinux && CpuArch.isArm64() ->
          TargetPlatform.LinuxArm64

      SystemInfo.isWindows && CpuArch.isIntel64() ->
          TargetPlatform.Windows64

      SystemInfo.isWindows && CpuArch.isArm64() ->
          TargetPlatform.WindowsArm64

          else -> error(decode(-1892726301, 1892714006, key) + SystemInfo.OS_NAME + decode(-1892726302, -1892744212, key) + CpuArch.CURRENT)
       }
  }

  // Encrypted string table; each chunk is prefixed by its length
  private val encodedStrings: Array<String?> by lazy {
    // Holds one interned string per chunk of source; count advances once per chunk, so the source
    // must hold no more chunks than the array has slots.
    val strings = arrayOfNulls<String>(2)
    var count = 0
    val source = ""
    // The first chunk's length is fixed here; each later chunk's length is read from the character
    // just before that chunk.
    var chunkLength = '\u0015'.code
    var offset = -1
    while (true) {
      // Steps past the length character; starting offset at -1 makes the first chunk begin at 0.
      offset++
      val chars = source.substring(offset, offset + chunkLength).toCharArray()
      var index = 0
      do {
        // The mask repeats every seven characters, so indexes 0 and 7 get the same mask; each
        // character is XORed with 58 xor mask.
        val mask = when (index % 7) { 0 -> 56; 1 -> 91; 2 -> 95; 3 -> 88; 4 -> 113; 5 -> 18; else -> 40 }
        chars[index] = (chars[index].code xor (58 xor mask)).toChar()
        index++
      } while (index < chars.size)
      strings[count++] = String(chars).intern()
      // Moves offset onto the next length character; when that reaches or passes the end, the loop
      // stops.
      offset += chunkLength
      if (offset < source.length) {
        chunkLength = source[offset].code
      }
      else {
        break
      }
    }
    strings
  }

  /**
   * Results by slot, filled on the first decode of each slot and reused afterwards.
   */
  private val decodedStrings = arrayOfNulls<String>(2)

  private fun decode(index: Int, seed: Int, key: Int): String {
    // The slot is the low 16 bits of index xor key xor the constant; any result other than 0 or 1
    // throws ArrayIndexOutOfBoundsException.
    val slot = (index xor key xor 0xffffacd1.toInt()) and 0xffff
    val cached = decodedStrings[slot]
    // A cached result is returned without looking at seed, so each slot must always be decoded
    // with the same seed and key.
    if (cached != null) return cached

    val chars = encodedStrings[slot]!!.toCharArray()
    // The low byte of the first stored character picks the shift through substitution, so each
    // stored string must be non-empty.
    val shift = substitution(chars[0].code and 0xff)
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    // Wraps the subtraction back into 0..255; for example a low byte of 10 with a shift of 30
    // gives -20, then 236.
    if (evenKey < 0) evenKey += 256
    // Masking to 16 bits and shifting right by 8 takes the second byte of the mixed value for the
    // odd-position key.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256

    // Even and odd positions use separate rolling keys, each fed by the decoded character
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3 (1 becomes 32) and XORs in the character just decoded,
        // so each key depends on earlier output and positions must be processed in order.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Stores the result so later calls for this slot skip the loop.
    decodedStrings[slot] = decoded
    return decoded
  }

  // Byte substitution used to derive the starting keys from the first encoded character
  private fun substitution(value: Int): Int = when (value) {
    // The call site masks its argument to 0..255, so the else branch only ever receives 255.
    0 -> 23; 1 -> 79; 2 -> 124; 3 -> 238; 4 -> 91; 5 -> 177; 6 -> 100; 7 -> 204
    8 -> 140; 9 -> 83; 10 -> 9; 11 -> 70; 12 -> 128; 13 -> 246; 14 -> 189; 15 -> 187
    16 -> 126; 17 -> 143; 18 -> 253; 19 -> 154; 20 -> 104; 21 -> 192; 22 -> 112; 23 -> 250
    24 -> 66; 25 -> 254; 26 -> 30; 27 -> 191; 28 -> 144; 29 -> 170; 30 -> 243; 31 -> 64
    32 -> 219; 33 -> 110; 34 -> 117; 35 -> 2; 36 -> 121; 37 -> 108; 38 -> 55; 39 -> 149
    40 -> 255; 41 -> 75; 42 -> 216; 43 -> 132; 44 -> 58; 45 -> 212; 46 -> 180; 47 -> 174
    48 -> 129; 49 -> 105; 50 -> 226; 51 -> 63; 52 -> 56; 53 -> 215; 54 -> 20; 55 -> 95
    56 -> 241; 57 -> 116; 58 -> 67; 59 -> 156; 60 -> 206; 61 -> 106; 62 -> 236; 63 -> 109
    64 -> 77; 65 -> 52; 66 -> 119; 67 -> 234; 68 -> 103; 69 -> 240; 70 -> 16; 71 -> 43
    72 -> 224; 73 -> 14; 74 -> 136; 75 -> 179; 76 -> 138; 77 -> 196; 78 -> 86; 79 -> 62
    80 -> 97; 81 -> 7; 82 -> 33; 83 -> 186; 84 -> 173; 85 -> 141; 86 -> 127; 87 -> 118
    88 -> 135; 89 -> 137; 90 -> 6; 91 -> 146; 92 -> 162; 93 -> 222; 94 -> 165; 95 -> 227
    96 -> 53; 97 -> 122; 98 -> 48; 99 -> 0; 100 -> 168; 101 -> 12; 102 -> 87; 103 -> 94
    104 -> 93; 105 -> 89; 106 -> 203; 107 -> 237; 108 -> 21; 109 -> 27; 110 -> 22; 111 -> 15
    112 -> 235; 113 -> 221; 114 -> 123; 115 -> 142; 116 -> 17; 117 -> 131; 118 -> 42; 119 -> 39
    120 -> 139; 121 -> 60; 122 -> 38; 123 -> 171; 124 -> 163; 125 -> 8; 126 -> 26; 127 -> 178
    128 -> 245; 129 -> 88; 130 -> 164; 131 -> 134; 132 -> 193; 133 -> 101; 134 -> 24; 135 -> 120
    136 -> 160; 137 -> 155; 138 -> 76; 139 -> 28; 140 -> 57; 141 -> 11; 142 -> 199; 143 -> 159
    144 -> 84; 145 -> 200; 146 -> 153; 147 -> 172; 148 -> 1; 149 -> 50; 150 -> 232; 151 -> 169
    152 -> 151; 153 -> 211; 154 -> 5; 155 -> 102; 156 -> 40; 157 -> 248; 158 -> 41; 159 -> 74
    160 -> 150; 161 -> 113; 162 -> 72; 163 -> 158; 164 -> 4; 165 -> 197; 166 -> 201; 167 -> 233
    168 -> 185; 169 -> 161; 170 -> 242; 171 -> 145; 172 -> 44; 173 -> 207; 174 -> 198; 175 -> 220
    176 -> 183; 177 -> 47; 178 -> 213; 179 -> 80; 180 -> 36; 181 -> 130; 182 -> 251; 183 -> 35
    184 -> 184; 185 -> 59; 186 -> 125; 187 -> 34; 188 -> 18; 189 -> 92; 190 -> 25; 191 -> 182
    192 -> 13; 193 -> 249; 194 -> 167; 195 -> 90; 196 -> 225; 197 -> 51; 198 -> 166; 199 -> 81
    200 -> 32; 201 -> 214; 202 -> 82; 203 -> 107; 204 -> 29; 205 -> 98; 206 -> 54; 207 -> 230
    208 -> 176; 209 -> 181; 210 -> 157; 211 -> 190; 212 -> 96; 213 -> 231; 214 -> 147; 215 -> 115
    216 -> 65; 217 -> 194; 218 -> 239; 219 -> 209; 220 -> 10; 221 -> 71; 222 -> 205; 223 -> 202
    224 -> 133; 225 -> 3; 226 -> 247; 227 -> 195; 228 -> 46; 229 -> 69; 230 -> 188; 231 -> 152
    232 -> 111; 233 -> 229; 234 -> 244; 235 -> 61; 236 -> 78; 237 -> 31; 238 -> 37; 239 -> 45
    240 -> 73; 241 -> 208; 242 -> 19; 243 -> 85; 244 -> 114; 245 -> 210; 246 -> 228; 247 -> 252
    248 -> 99; 249 -> 49; 250 -> 223; 251 -> 217; 252 -> 68; 253 -> 218; 254 -> 148
    else -> 175
  }
}
