/*
 * Holds the state of one relay channel: its number, its peer address, a lifetime, an expiration
 * instant and a reactive state that starts as FREE. Construction sets the expiration to now plus
 * the default lifetime. Later calls to updateChannelLifetimeFromNow move it forward, and
 * isRefreshRequired reports when a renewal is due. Log and toString texts are built by
 * decryptString, which decodes entries of encryptedStrings on first use and caches them in
 * decryptedStrings. As a data class, equality uses only the three constructor values, not
 * expiration or state.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference

data class ChannelInfo(val lifetime: LifetimeDefinition, val channelNumber: Char, val peerAddress: InetSocketAddress) {

    /**
     * The AtomicReference lets other threads read the newest expiration after a refresh; init
     * overwrites this first value straight away.
     */
    val expiration = AtomicReference<Instant>(Instant.now())
    val state: IProperty<ChannelState> = Property(ChannelState.FREE)

    init {

        // start with the default lifetime (see [defaultChannelLifetimeSeconds])
        updateChannelLifetimeFromNow()
    }

    /**
     * Counts in whole seconds: with now at epoch second 1000 and the default 600, expiration
     * becomes second 1600, and any fraction of a second is dropped.
     */
    fun updateChannelLifetimeFromNow(lifetimeSeconds: Int = defaultChannelLifetimeSeconds) {
        expiration.set(Instant.now().epochSecond.plus(lifetimeSeconds).let { Instant.ofEpochSecond(it) })
        val instant = expiration.get()
        val seed = 25940332954796L.toInt()
        // The log line holds the expiration as a local date-time, the lifetime used and the raw
        // epoch seconds.
        logger.info(decryptString(1269522147, 1269514037, seed) + dateFormatter.format(instant)
                + decryptString(1269522146, -1269515154, seed) + lifetimeSeconds
                + decryptString(1269522149, -1269500852, seed) + instant.epochSecond
                + decryptString(1269522148, -1269508290, seed))
    }

    /**
     * When to renew the channel?
     *
     * Renew if less than two minutes of the channel lifetime are left
     */
    fun isRefreshRequired(): Boolean {

        // a channel that is no longer alive is never renewed
        if (lifetime.isNotAlive) {
            return false
        }

        // A channel being torn down is not renewed, even if its lifetime is still alive.
        if (state.value == ChannelState.TERMINATING) {
            return false
        }

        return Instant.now().epochSecond.let {
            // With expiration at second 1600 the threshold is 1480, so this is true from second
            // 1480 on, and it stays true after expiry.
            val threshold = expiration.get().epochSecond - Duration.ofMinutes(2).toSeconds()
            it >= threshold
        }
    }

    /**
     * Prints the channel number in hex, the peer address and the state name in place of the
     * default data-class text.
     */
    override fun toString(): String {
        val seed = 46499201907097L.toInt()
        return decryptString(-1885936686, -1885958583, seed) + TurnMessageUtil.toHex(channelNumber) +
                decryptString(-1885936685, 1885946187, seed) + peerAddress +
                decryptString(-1885936676, 1885941242, seed) + state.value.name
    }


    companion object {

        // per-position masks of the packed string table
        private val CHUNK_MASK = intArrayOf(110, 72, 91, 96, 19, 61, 66)

        // substitution table for the first character of an encoded string
        private val KEY_TABLE = intArrayOf(
            200, 38, 117, 7, 113, 153, 5, 34, 172, 24, 92, 189, 191, 180, 101, 240,
            192, 94, 11, 95, 139, 78, 14, 179, 145, 2, 201, 111, 252, 255, 131, 9,
            49, 81, 112, 120, 195, 230, 44, 187, 164, 207, 15, 175, 56, 232, 86, 96,
            208, 25, 31, 80, 190, 183, 83, 167, 109, 246, 21, 22, 74, 87, 16, 185,
            212, 210, 181, 152, 251, 223, 99, 67, 220, 135, 4, 177, 1, 17, 205, 162,
            204, 10, 65, 58, 218, 89, 122, 238, 141, 62, 140, 143, 173, 69, 128, 63,
            47, 37, 160, 165, 116, 20, 170, 241, 132, 147, 51, 242, 50, 75, 3, 171,
            161, 136, 186, 97, 114, 194, 119, 54, 115, 129, 79, 18, 45, 198, 88, 211,
            0, 130, 243, 182, 105, 236, 234, 216, 19, 60, 214, 148, 41, 244, 91, 30,
            215, 168, 36, 155, 77, 138, 253, 221, 226, 206, 227, 57, 248, 222, 72, 166,
            13, 126, 146, 103, 52, 84, 199, 70, 254, 150, 154, 157, 158, 82, 102, 106,
            35, 197, 40, 42, 27, 85, 118, 188, 224, 61, 104, 124, 64, 169, 107, 32,
            137, 23, 8, 245, 235, 237, 134, 249, 225, 6, 53, 202, 151, 156, 29, 229,
            184, 123, 46, 233, 133, 33, 100, 193, 108, 98, 12, 59, 228, 176, 247, 55,
            149, 209, 239, 68, 142, 43, 73, 71, 93, 39, 203, 213, 76, 231, 217, 174,
            163, 159, 127, 28, 196, 178, 26, 90, 66, 125, 48, 121, 219, 250, 110, 144
        )

        // Log and display texts are kept in an encoded table and decoded on first use
        private val encryptedStrings: Array<String> = ArrayList<String>().also {
            unpackStrings("", 8, 95, it)
            unpackStrings("", 11, 11, it)
        }.toTypedArray()

        /**
         * Caches decoded texts at the same index as encryptedStrings; an entry is null until its
         * first decode.
         */
        private val decryptedStrings = arrayOfNulls<String>(12)

        private val logger = Logger.getInstance(ChannelInfo::class.java)

        /**
         * Default channel lifetime: 600s (i.e. 10 minutes)
         */
        private const val defaultChannelLifetimeSeconds = 600

        /**
         * The zone is needed because an Instant has no local date fields; without it, formatting
         * would fail.
         */
        private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())

        // Splits a packed string into length-prefixed chunks and unmasks each chunk
        private fun unpackStrings(packed: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            // The first chunk's length is given; each later chunk's length is the code of the
            // character right after the previous chunk.
            var position = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(position, position + length).toCharArray()
                for (k in chars.indices) {
                    // The mask repeats every seven characters and restarts with each chunk, so in
                    // an 8-character chunk index 7 uses CHUNK_MASK[0] again.
                    chars[k] = (chars[k].code xor (seed xor CHUNK_MASK[k % 7])).toChar()
                }
                out.add(String(chars).intern())
                position += length
                if (position >= packed.length) {
                    return
                }
                // A length that runs past the end makes substring throw
                // StringIndexOutOfBoundsException.
                length = packed[position].code
                position++
            }
        }

        private fun decryptString(lookup: Int, key: Int, seed: Int): String {
            // Only the low 16 bits are kept as the table index.
            val index = (lookup xor seed xor 0xffff9a4d.toInt()) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index].toCharArray()
            // The first encoded character, before it is changed, picks the shift from KEY_TABLE.
            val shift = KEY_TABLE[chars[0].code and 0xff]
            val mixed = key xor seed
            // Uses the low byte of key xor seed, wrapped back into 0..255. For example, a low byte
            // of 10 with shift 30 gives -20, then 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate keys. After each character, its key is rotated
            // right by three bits within a byte and XORed with the decoded character. Each output
            // therefore depends on every earlier character of the same parity.
            for (k in chars.indices) {
                if (k % 2 == 0) {
                    chars[k] = (chars[k].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
                } else {
                    chars[k] = (chars[k].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
                }
            }
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }

}
