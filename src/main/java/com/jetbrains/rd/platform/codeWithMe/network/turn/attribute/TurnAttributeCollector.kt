/*
 * Reads typed attributes out of incoming ice4j STUN/TURN messages through Message extension
 * functions. Each public getter looks up one attribute by its type code, casts it to the expected
 * class and returns its payload. The address getters also undo the XOR encoding with a mask built
 * from the message's magic cookie and transaction ID. A missing or mistyped attribute makes the
 * required getters throw TurnError, while getErrorDetails logs and returns null; the texts for
 * these failures come from decodeString, which unpacks a fixed string set once and caches each
 * decoded slot.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.attribute

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnError
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import java.nio.ByteBuffer

/**
 * The class provides functionality for retrieving attributes from the incoming message.
 */
object TurnAttributeCollector {

  /**
   * Unpacked on first access, which is the first decodeString call. It is indexed by the same slot
   * numbers as decodedStrings.
   */
  private val encodedStrings: Array<String> by lazy { unpackStrings() }
  /**
   * Per-slot cache of decoded text, where a null entry means that slot has not been decoded yet.
   * Sized to the 18 entries unpackStrings produces.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(18)

  private val logger: Logger = Logger.getInstance(TurnAttributeCollector::class.java)

  /**
   * Throws TurnError when XOR-RELAYED-ADDRESS is absent; otherwise XORs the stored address back to
   * its plain form. getMappedAddress and getPeerAddress below follow the same pattern.
   */
  fun Message.getRelayedAddress(): TransportAddress {
    val xorRelayedAddressAttribute = getAttributeOrThrow<XorRelayedAddressAttribute>(Attribute.XOR_RELAYED_ADDRESS)
    return xorRelayedAddressAttribute.applyXor(getXorMask())
  }

  fun Message.getMappedAddress(): TransportAddress {
    val xorMappedAddressAttribute = getAttributeOrThrow<XorMappedAddressAttribute>(Attribute.XOR_MAPPED_ADDRESS)
    return xorMappedAddressAttribute.applyXor(getXorMask())
  }

  fun Message.getPeerAddress(): TransportAddress {
    val peerAddressAttribute = getAttributeOrThrow<XorPeerAddressAttribute>(Attribute.XOR_PEER_ADDRESS)
    return peerAddressAttribute.applyXor(getXorMask())
  }

  /**
   * Like the other required getters, this one throws TurnError rather than returning null when the
   * attribute is missing.
   */
  fun Message.getData(): ByteArray {
    val dataAttribute = getAttributeOrThrow<DataAttribute>(Attribute.DATA)
    return dataAttribute.data
  }

  fun Message.getRealm(): ByteArray {
    val realmAttribute = getAttributeOrThrow<RealmAttribute>(Attribute.REALM)
    return realmAttribute.realm
  }

  fun Message.getNonce(): ByteArray {
    val nonceAttribute = getAttributeOrThrow<NonceAttribute>(Attribute.NONCE)
    return nonceAttribute.nonce
  }

  fun Message.getLifetime(): Int {
    val lifetimeAttribute = getAttributeOrThrow<LifetimeAttribute>(Attribute.LIFETIME)
    return lifetimeAttribute.lifetime
  }

  /**
   * The only optional getter: without ERROR-CODE it returns null after getAttributeOrNull logs a
   * warning.
   */
  fun Message.getErrorDetails(): ErrorDetails? {
    val errorCodeAttribute = getAttributeOrNull<ErrorCodeAttribute>(Attribute.ERROR_CODE) ?: return null
    return ErrorDetails(errorCodeAttribute.errorCode, errorCodeAttribute.errorNumber, errorCodeAttribute.errorClass,
                        errorCodeAttribute.reasonPhrase)
  }

  private inline fun <reified T : Any> Message.getAttributeOrThrow(attributeChar: Char): T {
    // toInt keeps only the low 32 bits of the literal. The resulting seed is mixed with each index
    // and key inside decodeString.
    val seed = 138568152069610L.toInt()
    // as? turns both an absent attribute and one of an unexpected class into null, so either case
    // reaches the throw. The error text carries the expected class name and the message type in
    // hex.
    return getAttribute(attributeChar) as? T
           ?: throw TurnError(decodeString(-377808056, -377800619, seed) + T::class.java.name +
                              decodeString(-377808053, -377812922, seed) + TurnMessageUtil.toHex(messageType))
  }

  private inline fun <reified T : Any> Message.getAttributeOrNull(attributeChar: Char): T? {
    val seed = 93071965714608L.toInt()
    // Same cast as getAttributeOrThrow, but a failure is logged as a warning instead of thrown.
    val attribute = getAttribute(attributeChar) as? T
    if (attribute == null) {
      logger.warn(decodeString(24401433, 24400153, seed) + T::class.java.name +
                  decodeString(24401432, -24411401, seed) + TurnMessageUtil.toHex(messageType))
      return null
    }
    return attribute
  }

  private fun Message.getXorMask(): ByteArray {
    // The 4-byte magic cookie followed by the 12-byte transaction ID gives the 16-byte mask that
    // STUN XOR-address attributes use. IPv4 addresses are masked by its first 4 bytes and IPv6
    // addresses by all 16.
    val bb = ByteBuffer.allocate(Message.MAGIC_COOKIE.size + Message.TRANSACTION_ID_LENGTH)
    bb.put(Message.MAGIC_COOKIE)
    bb.put(transactionID)
    // Both puts together fill the capacity exactly, so the backing array is returned complete.
    return bb.array()
  }

  // Splits each packed literal into length-prefixed chunks and unmasks every chunk with the literal's key
  private fun unpackStrings(): Array<String> {
    val result = arrayOfNulls<String>(18)
    var count = 0
    // Each triple holds the packed text, the length of its first chunk and its key. count is not
    // reset between literals, so the chunks of the second literal follow those of the first in
    // result.
    for ((packed, firstLength, key) in listOf(Triple("", 6, 115), Triple("", 15, 37))) {
      var chunkLength = firstLength
      // Starting at -1 lets the increment land on 0 for the first chunk and later step past each
      // length character. Example: with firstLength 6, characters 0..5 are read, position becomes
      // 6, the character at 6 gives the next length, and the increment moves to 7.
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every 7 characters and is combined with the literal's key before the
          // XOR.
          val mask = when (j % 7) {
            0 -> 63
            1 -> 102
            2 -> 47
            3 -> 16
            4 -> 76
            5 -> 98
            else -> 18
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        result[count++] = String(chars).intern()
        position += chunkLength
        if (position >= packed.length) break
        chunkLength = packed[position].code
      }
    }
    // The cast holds only if all 18 slots were filled above.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  // Decodes the string in the slot selected by index and seed, caching the result
  private fun decodeString(index: Int, key: Int, seed: Int): String {
    // Keeps the low 16 bits, but only results 0..17 index the two arrays.
    val slot = (index xor seed xor 0x2ea7) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot].toCharArray()
      // The base comes from the low byte of the first character and is subtracted from both
      // running keys.
      val base = substitution(chars[0].code and 0xff)
      val mixed = key xor seed
      // Adding 256 keeps each key in 0..255. For example, a low byte of 10 with a base of 30 gives
      // -20, which becomes 236.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key is taken from the second byte of mixed.
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then folds in the decoded character, so each
          // key depends on the earlier output. For example, key 9 gives (1 or 288) = 289, which is
          // 33 after masking when the character is left out.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Later calls for this slot return the cached text without decoding again.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }

  /**
   * Table lookup on the inputs 0..254; any other value yields 21.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 102; 1 -> 64; 2 -> 105; 3 -> 165; 4 -> 226; 5 -> 130; 6 -> 216; 7 -> 184
    8 -> 190; 9 -> 141; 10 -> 58; 11 -> 57; 12 -> 122; 13 -> 16; 14 -> 213; 15 -> 172
    16 -> 0; 17 -> 241; 18 -> 240; 19 -> 70; 20 -> 125; 21 -> 28; 22 -> 85; 23 -> 202
    24 -> 97; 25 -> 145; 26 -> 46; 27 -> 150; 28 -> 250; 29 -> 56; 30 -> 31; 31 -> 253
    32 -> 26; 33 -> 76; 34 -> 39; 35 -> 210; 36 -> 147; 37 -> 5; 38 -> 104; 39 -> 66
    40 -> 171; 41 -> 62; 42 -> 98; 43 -> 68; 44 -> 167; 45 -> 54; 46 -> 89; 47 -> 164
    48 -> 11; 49 -> 86; 50 -> 7; 51 -> 80; 52 -> 91; 53 -> 196; 54 -> 123; 55 -> 234
    56 -> 149; 57 -> 179; 58 -> 33; 59 -> 103; 60 -> 163; 61 -> 126; 62 -> 3; 63 -> 252
    64 -> 139; 65 -> 136; 66 -> 161; 67 -> 215; 68 -> 180; 69 -> 49; 70 -> 203; 71 -> 153
    72 -> 227; 73 -> 128; 74 -> 222; 75 -> 29; 76 -> 223; 77 -> 211; 78 -> 109; 79 -> 22
    80 -> 239; 81 -> 41; 82 -> 228; 83 -> 138; 84 -> 87; 85 -> 187; 86 -> 27; 87 -> 217
    88 -> 197; 89 -> 221; 90 -> 155; 91 -> 177; 92 -> 218; 93 -> 162; 94 -> 224; 95 -> 78
    96 -> 132; 97 -> 185; 98 -> 199; 99 -> 83; 100 -> 42; 101 -> 169; 102 -> 157; 103 -> 233
    104 -> 111; 105 -> 129; 106 -> 20; 107 -> 255; 108 -> 140; 109 -> 51; 110 -> 220; 111 -> 121
    112 -> 110; 113 -> 119; 114 -> 207; 115 -> 44; 116 -> 72; 117 -> 183; 118 -> 182; 119 -> 9
    120 -> 194; 121 -> 19; 122 -> 2; 123 -> 114; 124 -> 47; 125 -> 209; 126 -> 166; 127 -> 244
    128 -> 63; 129 -> 248; 130 -> 112; 131 -> 204; 132 -> 53; 133 -> 15; 134 -> 214; 135 -> 38
    136 -> 35; 137 -> 178; 138 -> 8; 139 -> 48; 140 -> 17; 141 -> 156; 142 -> 118; 143 -> 18
    144 -> 73; 145 -> 174; 146 -> 159; 147 -> 10; 148 -> 93; 149 -> 82; 150 -> 4; 151 -> 238
    152 -> 71; 153 -> 170; 154 -> 246; 155 -> 69; 156 -> 237; 157 -> 6; 158 -> 195; 159 -> 115
    160 -> 143; 161 -> 148; 162 -> 232; 163 -> 117; 164 -> 30; 165 -> 160; 166 -> 59; 167 -> 88
    168 -> 106; 169 -> 231; 170 -> 74; 171 -> 201; 172 -> 99; 173 -> 84; 174 -> 133; 175 -> 176
    176 -> 188; 177 -> 235; 178 -> 37; 179 -> 236; 180 -> 100; 181 -> 13; 182 -> 23; 183 -> 12
    184 -> 200; 185 -> 247; 186 -> 45; 187 -> 43; 188 -> 14; 189 -> 181; 190 -> 75; 191 -> 168
    192 -> 243; 193 -> 198; 194 -> 205; 195 -> 152; 196 -> 94; 197 -> 65; 198 -> 61; 199 -> 219
    200 -> 206; 201 -> 208; 202 -> 113; 203 -> 175; 204 -> 108; 205 -> 212; 206 -> 229; 207 -> 52
    208 -> 40; 209 -> 135; 210 -> 249; 211 -> 60; 212 -> 254; 213 -> 25; 214 -> 90; 215 -> 101
    216 -> 151; 217 -> 154; 218 -> 1; 219 -> 77; 220 -> 92; 221 -> 242; 222 -> 24; 223 -> 134
    224 -> 158; 225 -> 245; 226 -> 191; 227 -> 131; 228 -> 230; 229 -> 144; 230 -> 173; 231 -> 32
    232 -> 225; 233 -> 50; 234 -> 127; 235 -> 192; 236 -> 36; 237 -> 34; 238 -> 124; 239 -> 96
    240 -> 55; 241 -> 186; 242 -> 95; 243 -> 116; 244 -> 142; 245 -> 79; 246 -> 189; 247 -> 146
    248 -> 107; 249 -> 137; 250 -> 193; 251 -> 251; 252 -> 67; 253 -> 81; 254 -> 120
    else -> 21
  }
}
