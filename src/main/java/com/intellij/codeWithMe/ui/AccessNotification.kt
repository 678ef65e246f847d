/*
 * Shows the host a prompt to accept or decline a guest who asks for access, and reports the answer
 * through a CompletableFuture<Boolean> that the caller holds. Each public entry point returns its
 * future at once and does the UI work later on the UI thread. The future completes with true on
 * accept and false on decline, and with false when the passed Lifetime ends first. The strict path
 * falls back to a notification balloon with two links when its dialog ends with neither OK nor
 * Cancel. Every text literal comes from a masked table that is unpacked lazily and cached per
 * entry by decodeString.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.NotificationListener
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.wm.WindowManager
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.ui.BalloonLayoutData
import com.intellij.util.application
import com.jetbrains.codeWithMe.token.AccessToken
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.CommonNotifications
import com.jetbrains.rd.platform.codeWithMe.ui.AcceptUserDialogService
import com.jetbrains.rd.platform.codeWithMe.ui.CWMBaseAcceptUserDialog
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly
import java.util.HashSet
import java.util.concurrent.CompletableFuture

/**
 * Holds the unpacked text table, a cache of unmasked entries and the set of dialogs being shown,
 * all shared by every call.
 */
object AccessNotification {
  // Packed, masked string table; unpacked once when the object is loaded
  private val encodedStrings: Array<String?> by lazy { unpackStrings() }
  /**
   * Cache indexed like encodedStrings; a null slot means decodeString has not yet unmasked that
   * entry.
   */
  private val decodedStrings = arrayOfNulls<String>(42)

  private val LOG = Logger.getInstance(AccessNotification::class.java)

  /**
   * A dialog is added just before it is shown and removed once its result future completes, so
   * tests can see which prompts are open.
   */
  @get:TestOnly
  val currentlyVisibleDialogs = HashSet<CWMBaseAcceptUserDialog>()

  @JvmStatic
  var tag: String? = null

  /**
   * The dialog comes from dialogFactory, which by default asks AcceptUserDialogService for one;
   * fingerprint and token are set on it before it is shown.
   */
  fun showNewAccessNotification(
    project: Project,
    lifetime: Lifetime,
    userName: String,
    clientId: ClientId,
    fingerprint: String,
    token: AccessToken?,
    dialogFactory: () -> CWMBaseAcceptUserDialog = {
      AcceptUserDialogService.getInstance().createAcceptUserDialog(project, userName, clientId)
    },
  ): CompletableFuture<Boolean> {
    // CompletableFuture keeps only the first completion, so the dialog result and lifetime
    // termination can both call complete and the one that arrives first decides the answer.
    val accepted = CompletableFuture<Boolean>()

    // Runs later on the UI thread, so the caller gets a pending future and must not block that
    // thread waiting on it.
    application.invokeLater {
      val dialog = dialogFactory()
      dialog.setFingerprintString(fingerprint)
      dialog.token = token

      // Test mode changes two things: the default local client is accepted without showing a
      // dialog, and any other client gets a dialog that is not modal.
      val isDistributedTestMode = application.isDistributedTestMode
      if (isDistributedTestMode) {
        // In distributed tests the default local client is accepted without asking
        if (ClientId.defaultLocalId == ClientId.localId) {
          LOG.warn(decodeString(808439760 - 19429, -808439760 - -9147, 103376376287471L.toInt()) + userName)
          accepted.complete(true)
          return@invokeLater
        }
        dialog.isModal = false
      }
      // Added before show() so the set already holds the dialog while it is on screen.
      currentlyVisibleDialogs.add(dialog)
      dialog.show()

      // The error argument is ignored; allowed is passed straight to the future.
      dialog.result.whenComplete { allowed, _ ->
        currentlyVisibleDialogs.remove(dialog)
        accepted.complete(allowed)
      }

      // Ending the lifetime hides the dialog and completes with false; if the user has already
      // answered, this complete has no effect.
      lifetime.onTermination {
        dialog.hide()
        accepted.complete(false)
      }
    }

    return accepted
  }

  /**
   * Asks through a dialog with a checkbox and falls back to a balloon when the dialog's exit code
   * is neither OK nor Cancel.
   */
  fun showStrictAccessNotification(
    project: Project,
    lifetime: Lifetime,
    @Nls message: String,
    userName: String,
  ): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()

    // Read on the calling thread, because the invokeLater task runs in another context; it is
    // restored at the end so the future completes under the caller's client.
    val clientId = ClientId.currentOrNull
    application.invokeLater {
      // Stays -1 unless the dialog sets it, and -1 matches neither exit code, so the balloon
      // branch handles that case.
      var exitCode = -1
      // The dialog is built and shown under the local client id, so it appears for the host.
      ClientId.withClientId(ClientId.localId) {
        val salt = 59109340286978L.toInt()
        val dialog = ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decodeString(2000390340 - 17802, 2000390340 - 27924, salt)),
          arrayOf(
            CodeWithMePlatformBundle.message(decodeString(2000390340 - 17799, -2000390340 - -19306, salt)),
            CodeWithMePlatformBundle.message(decodeString(2000390340 - 17801, -2000390340 - -15100, salt))
          ),
          CodeWithMePlatformBundle.message(decodeString(2000390340 - 17808, 2000390340 - 29484, salt), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null
        )
        dialog.show()
        exitCode = dialog.exitCode
      }

      ClientId.withClientId(clientId) {
        // Example: if the dialog ends with OK_EXIT_CODE the future gets true and no balloon is
        // shown; any code other than OK or Cancel goes on to showBalloon.
        when (exitCode) {
          DialogWrapper.OK_EXIT_CODE -> accepted.complete(true)
          DialogWrapper.CANCEL_EXIT_CODE -> accepted.complete(false)
          else -> showBalloon(message, clientId, accepted, project, lifetime)
        }
      }
    }

    return accepted
  }

  /**
   * Shows a non-modal notification whose two links answer the request; it stays on screen until a
   * link is clicked or the lifetime ends.
   */
  private fun showBalloon(
    message: String,
    clientId: ClientId?,
    accepted: CompletableFuture<Boolean>,
    project: Project,
    lifetime: Lifetime
  ) {
    val salt = 39462996273509L.toInt()
    // Each link's href is a decoded id; the listener below compares event.description against the
    // same two ids, so the ids used here and there must stay the same.
    val html = HtmlBuilder()
      .append(message)
      .br()
      .appendLink(decodeString(836750880 - 5039, -836750880 - -18035, salt),
                  CodeWithMePlatformBundle.message(decodeString(836750880 - 5040, 836750880 - 15542, salt)))
      .appendLink(decodeString(836750880 - 5033, 836750880 - 9431, salt),
                  CodeWithMePlatformBundle.message(decodeString(836750880 - 5034, 836750880 - 351, salt)))
      .toString()

    val notification = CommonNotifications.createNotification(
      CommonNotifications.DisplayId.ACCEPT_DECLINE.value,
      CodeWithMePlatformBundle.message(decodeString(836750880 - 5036, -836750880 - -5436, salt)),
      html
    )
    // A matching link completes the future with true or false; any other description leaves the
    // future pending, but the notification is still expired.
    notification.setListener(NotificationListener { shown, event ->
      ClientId.withClientId(clientId) {
        when (event.description) {
          decodeString(836750880 - 5039, -836750880 - -18035, 39462996273509L.toInt()) -> accepted.complete(true)
          decodeString(836750880 - 5033, 836750880 - 9431, 39462996273509L.toInt()) -> accepted.complete(false)
        }
        shown.expire()
      }
    })
      .setImportant(false)

    // The balloon is attached to the project's frame under the local client id; the !! throws if
    // the project has no frame.
    ClientId.withClientId(ClientId.localId) {
      val frame = WindowManager.getInstance().getIdeFrame(project)!!

      // Its disposable is nested in the lifetime, so the balloon is disposed when the lifetime
      // ends.
      val balloon = NotificationsManagerImpl.createBalloon(
        frame,
        notification,
        true,
        false,
        BalloonLayoutData.fullContent(),
        lifetime.createNestedDisposable()
      )
      val layout = frame.balloonLayout!!
      layout.add(balloon)

      // Ending the lifetime hides the balloon and completes with false, unless a link has already
      // answered.
      lifetime.onTermination {
        balloon.hide()
        accepted.complete(false)
      }
    }
  }

  /**
   * Fills the table in order from two packed segments. The first chunk of a segment has a fixed
   * length (7, then 26), and each later chunk is preceded by one char that holds its length. Each
   * char is XORed with key xor a mask picked by its position modulo 7.
   */
  private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(42)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 7
    var offset = -1
    var key = 112
    var secondPart = false
    while (true) {
      // Skips the length char; at the start offset moves from -1 to 0.
      offset++
      val chars = packed.substring(offset, offset + chunkLength).toCharArray()
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 42
          1 -> 97
          2 -> 118
          3 -> 31
          4 -> 90
          5 -> 40
          else -> 105
        }
        // Example: at position 0 in the first segment the char is XORed with 112 xor 42 = 90.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      table[count++] = String(chars).intern()
      offset += chunkLength
      // The char at offset holds the length of the next chunk, and the loop moves past it on the
      // next pass.
      if (offset < packedLength) {
        // each following chunk is prefixed by its length
        chunkLength = packed[offset].code
        continue
      }
      // After the second segment the loop ends; otherwise the state is reset to read the second
      // segment with its own first length and key.
      if (secondPart) break
      secondPart = true
      packed = ""
      packedLength = packed.length
      chunkLength = 26
      offset = -1
      key = 46
    }
    return table
  }

  // Lazily unmasks an entry of the string table; the entry is chosen from id and salt
  private fun decodeString(id: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits are kept; the result must fall within the 42 table slots, or the array
    // access throws.
    val index = (id xor salt xor 0x531e) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The starting shift comes from a fixed substitution of the first char's low byte; 255 falls
      // through to 109.
      val shift = when (chars[0].code and 0xff) {
        0 -> 119
        1 -> 117
        2 -> 53
        3 -> 213
        4 -> 69
        5 -> 203
        6 -> 183
        7 -> 23
        8 -> 13
        9 -> 205
        10 -> 2
        11 -> 226
        12 -> 105
        13 -> 62
        14 -> 77
        15 -> 31
        16 -> 126
        17 -> 234
        18 -> 67
        19 -> 47
        20 -> 141
        21 -> 57
        22 -> 148
        23 -> 140
        24 -> 16
        25 -> 118
        26 -> 157
        27 -> 122
        28 -> 4
        29 -> 172
        30 -> 161
        31 -> 243
        32 -> 70
        33 -> 219
        34 -> 116
        35 -> 150
        36 -> 249
        37 -> 154
        38 -> 3
        39 -> 55
        40 -> 110
        41 -> 200
        42 -> 251
        43 -> 170
        44 -> 10
        45 -> 169
        46 -> 125
        47 -> 99
        48 -> 85
        49 -> 96
        50 -> 239
        51 -> 46
        52 -> 168
        53 -> 102
        54 -> 82
        55 -> 60
        56 -> 48
        57 -> 84
        58 -> 112
        59 -> 83
        60 -> 35
        61 -> 250
        62 -> 248
        63 -> 184
        64 -> 19
        65 -> 208
        66 -> 90
        67 -> 71
        68 -> 66
        69 -> 194
        70 -> 97
        71 -> 196
        72 -> 130
        73 -> 240
        74 -> 12
        75 -> 103
        76 -> 244
        77 -> 142
        78 -> 207
        79 -> 245
        80 -> 176
        81 -> 41
        82 -> 121
        83 -> 137
        84 -> 113
        85 -> 63
        86 -> 107
        87 -> 233
        88 -> 123
        89 -> 111
        90 -> 188
        91 -> 25
        92 -> 20
        93 -> 7
        94 -> 146
        95 -> 136
        96 -> 100
        97 -> 139
        98 -> 0
        99 -> 101
        100 -> 173
        101 -> 215
        102 -> 58
        103 -> 144
        104 -> 252
        105 -> 72
        106 -> 34
        107 -> 158
        108 -> 134
        109 -> 175
        110 -> 44
        111 -> 49
        112 -> 87
        113 -> 223
        114 -> 21
        115 -> 166
        116 -> 237
        117 -> 195
        118 -> 212
        119 -> 68
        120 -> 222
        121 -> 61
        122 -> 54
        123 -> 156
        124 -> 217
        125 -> 30
        126 -> 24
        127 -> 132
        128 -> 182
        129 -> 81
        130 -> 153
        131 -> 114
        132 -> 37
        133 -> 202
        134 -> 180
        135 -> 218
        136 -> 8
        137 -> 36
        138 -> 75
        139 -> 115
        140 -> 187
        141 -> 224
        142 -> 9
        143 -> 5
        144 -> 45
        145 -> 199
        146 -> 18
        147 -> 228
        148 -> 149
        149 -> 159
        150 -> 17
        151 -> 247
        152 -> 38
        153 -> 89
        154 -> 197
        155 -> 178
        156 -> 42
        157 -> 27
        158 -> 204
        159 -> 32
        160 -> 74
        161 -> 131
        162 -> 26
        163 -> 88
        164 -> 95
        165 -> 235
        166 -> 40
        167 -> 28
        168 -> 152
        169 -> 206
        170 -> 255
        171 -> 174
        172 -> 163
        173 -> 78
        174 -> 185
        175 -> 79
        176 -> 51
        177 -> 50
        178 -> 92
        179 -> 191
        180 -> 133
        181 -> 221
        182 -> 11
        183 -> 211
        184 -> 94
        185 -> 22
        186 -> 189
        187 -> 242
        188 -> 232
        189 -> 138
        190 -> 167
        191 -> 76
        192 -> 181
        193 -> 192
        194 -> 91
        195 -> 254
        196 -> 160
        197 -> 135
        198 -> 56
        199 -> 155
        200 -> 177
        201 -> 33
        202 -> 143
        203 -> 164
        204 -> 186
        205 -> 106
        206 -> 210
        207 -> 253
        208 -> 229
        209 -> 198
        210 -> 231
        211 -> 201
        212 -> 214
        213 -> 98
        214 -> 190
        215 -> 128
        216 -> 86
        217 -> 14
        218 -> 227
        219 -> 179
        220 -> 108
        221 -> 80
        222 -> 120
        223 -> 241
        224 -> 162
        225 -> 236
        226 -> 193
        227 -> 129
        228 -> 246
        229 -> 1
        230 -> 6
        231 -> 209
        232 -> 127
        233 -> 29
        234 -> 216
        235 -> 52
        236 -> 104
        237 -> 93
        238 -> 59
        239 -> 151
        240 -> 64
        241 -> 225
        242 -> 238
        243 -> 147
        244 -> 145
        245 -> 39
        246 -> 65
        247 -> 124
        248 -> 230
        249 -> 165
        250 -> 43
        251 -> 171
        252 -> 73
        253 -> 220
        254 -> 15
        else -> 109
      }
      // The low byte of seed xor salt seeds the key for even positions and the next byte seeds the
      // key for odd positions.
      val mixed = seed xor salt
      // Wraps into 0..255. Example: a low byte of 10 with a shift of 20 gives -10, which becomes
      // 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte (1 becomes 32) and then XORed with the
          // char just unmasked. Each key therefore depends on the earlier chars of the same
          // parity, so the loop must run from left to right.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same index return the same String without
      // unmasking it again.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
