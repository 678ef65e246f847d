/*
 * Abstract base for TURN requests: each subclass supplies a name, a response timeout, an optional
 * credential session and the message types that count as success or error. handleResponse sorts an
 * incoming message by its type and passes it to the onSuccessResponse or onErrorResponse callback,
 * whose defaults return the message unchanged. Log and error texts are built at run time by
 * decryptString, which decodes entries of encodedStrings on first use and caches them in
 * decodedStrings.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.message.request

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnError
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil.toHex
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.TurnMessage
import org.ice4j.message.Message
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredentialSession
import java.time.Duration
import kotlin.coroutines.Continuation

/**
 * successMessages and errorMessages hold raw message type codes compared against
 * Message.messageType; credentialSession is mutable and may be null.
 */
abstract class TurnRequest(override val name: String,
                           val responseTimeout: Duration,
                           val successMessages: Array<Char>,
                           val errorMessages: Array<Char>,
                           var credentialSession: LongTermCredentialSession?) : TurnMessage<Request> {
    /** `suspend (message: [Message], [Continuation]<[Message]>) -> [Message]` */
    var onSuccessResponse: suspend (message: Message) -> Message = { it }
    /** @see [TurnRequest.onSuccessResponse] */
    var onErrorResponse: suspend (message: Message) -> Message = { it }

    /**
     * The result is whatever the chosen callback returns. A type in neither array throws
     * TurnError, so callers must handle it. Success is tested first, so a type listed in both
     * arrays goes to onSuccessResponse.
     */
    open suspend fun handleResponse(response: Message): Message {
        val responseType = response.messageType
        // The isDebugEnabled guard keeps the strings from being decoded and joined unless debug
        // logging is on.
        if (logger.isDebugEnabled) logger.debug(decryptString(-1988331900 - -26906, -1988331900 - -16284, 16546520694461L) + name + decryptString(-1988331900 - -26907, 1988331900 - 10039, 16546520694461L) + responseType.toHex() + decryptString(-1988331900 - -26892, -1988331900 - -7873, 16546520694461L))
        return if (responseType in successMessages) {
            if (logger.isDebugEnabled) logger.debug(decryptString(-1988331900 - -26893, -1988331900 - -13001, 16546520694461L) + responseType.toHex())
            onSuccessResponse.invoke(response)
        }
        else if (responseType in errorMessages) {
            // Error responses are logged at info level whatever the debug setting.
            logger.info(decryptString(-1988331900 - -26894, 1988331900 - 18493, 16546520694461L) + responseType.toHex())
            onErrorResponse.invoke(response)
        }
        else throw TurnError(decryptString(-1988331900 - -26895, 1988331900 - 12053, 16546520694461L) + responseType.toHex() + decryptString(-1988331900 - -26896, 1988331900 - 32743, 16546520694461L) + name + decryptString(-1988331900 - -26897, 1988331900 - 6107, 16546520694461L))
    }
    companion object {
        private val logger = Logger.getInstance(TurnRequest::class.java)

        /**
         * One cache slot per entry of encodedStrings; a slot stays null until decryptString first
         * fills it.
         */
        private val decodedStrings = arrayOfNulls<String>(15)
    
        private val encodedStrings = arrayOf(
            "\ufffd\ufffd\n",
            "\ufffd\ufffd\u001a",
            "\ufffd\u001b\u0010",
            "9!\u007f",
            "v\ufffd\ufffd",
            "\u001ce\ufffd",
            "T:\ufffd",
            "//K",
            "cS\ufffd",
            ";+\u0015",
            "\ufffd\ufffd\ufffd\ufffd",
            "zN|",
            "\u0010UC\ufffd",
            "|\ufffd$@",
            "\ufffd\ufffd<\ufffd"
        )
    
        var bundles: Array<CodeWithMePlatformBundle>? = null
        
        private fun decryptString(index: Int, key: Int, salt: Long): String {
            // The slot is index xor the low 32 bits of salt xor 8485, kept to 16 bits; it must
            // land in 0..14 or the array access throws.
            val slot = (index xor (salt.toInt()) xor 8485) and 65535
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot].toCharArray()
                val firstChar = chars[0].code and 0xFF
                // The low byte of the first encoded char picks a shift; a byte past the end of
                // SHIFT_TABLE falls back to 15.
                val shift = SHIFT_TABLE.getOrElse(firstChar) { 15 }
                // The even-position key is the low byte of key xor salt, less the shift, wrapped
                // into 0..255: a byte of 10 with shift 15 gives -5, then 251.
                var evenKey = ((key xor (salt.toInt())) and 0xFF) - shift
                if (evenKey < 0) evenKey += 256
                // The odd-position key uses the second byte the same way.
                var oddKey = (((key xor (salt.toInt())) and 0xFFFF).ushr(8)) - shift
                if (oddKey < 0) oddKey += 256
                for (j in chars.indices) {
                    val next = chars[j]
                    if (j % 2 == 0) {
                        chars[j] = (next.code xor evenKey).toChar()
                        // Rotating left by 5 within 8 bits (1 becomes 32) and mixing in the
                        // decoded char makes each char depend on the earlier chars of the same
                        // parity.
                        evenKey = (((evenKey.shl(5)) or (evenKey.ushr(3))) xor chars[j].code) and 255
                    } else {
                        chars[j] = (next.code xor oddKey).toChar()
                        oddKey = (((oddKey.shl(5)) or (oddKey.ushr(3))) xor chars[j].code) and 255
                    }
                }
                // Once cached, a slot ignores the key and salt of later calls.
                decodedStrings[slot] = String(chars).intern()
            }
            // Never null here, because the branch above fills the slot.
            return decodedStrings[slot]!!
        }
    
        private val SHIFT_TABLE = intArrayOf(128, 94, 60, 111, 253, 89, 246, 159, 55, 82, 229, 250, 175, 80, 156, 62,
                39, 48, 195, 101, 220, 28, 226, 218, 44, 71, 73, 67, 115, 181, 19, 34,
                88, 103, 127, 32, 24, 192, 233, 144, 241, 125, 139, 100, 63, 169, 145, 164,
                160, 109, 176, 211, 179, 185, 209, 47, 25, 236, 161, 147, 59, 50, 180, 26,
                202, 123, 183, 113, 134, 58, 121, 85, 107, 154, 201, 240, 21, 10, 252, 117,
                245, 20, 186, 70, 49, 54, 215, 204, 17, 81, 223, 79, 191, 38, 242, 37,
                148, 124, 72, 184, 171, 178, 61, 5, 2, 8, 244, 52, 53, 193, 91, 43,
                31, 120, 149, 27, 122, 165, 255, 84, 110, 12, 203, 225, 199, 214, 238, 116,
                42, 200, 132, 146, 189, 166, 78, 96, 143, 14, 239, 18, 66, 97, 129, 106,
                57, 190, 112, 170, 213, 133, 40, 35, 243, 205, 77, 23, 33, 102, 64, 83,
                247, 150, 135, 6, 90, 234, 0, 92, 173, 251, 163, 140, 126, 196, 7, 249,
                224, 212, 141, 45, 157, 41, 162, 65, 219, 254, 46, 174, 153, 222, 95, 108,
                98, 208, 168, 76, 74, 9, 36, 51, 11, 87, 13, 22, 230, 216, 235, 227,
                138, 56, 4, 210, 206, 104, 177, 194, 16, 130, 228, 142, 158, 75, 155, 182,
                217, 237, 3, 232, 93, 69, 30, 187, 231, 198, 207, 68, 114, 248, 119, 197,
                167, 137, 131, 86, 105, 99, 188, 152, 118, 1, 151, 136, 29, 221, 172)
    }
}
