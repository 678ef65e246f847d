/*
 * Base for an IDE action that collects logs into one file in the background and reports failures.
 * The user first confirms through an OK/Cancel dialog. Client logs are included when the project
 * has users, or always when that prompt is turned off. The subclass's collectLogs then runs under
 * a cancellable background progress bound to the application lifetime, and its file comes back
 * through a future. The companion fills a table of masked strings in its init block, and
 * decodeString unmasks and caches entries on demand for the dialog texts and the notification
 * group id.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.annotations.Nls
import java.io.File
import java.util.concurrent.CompletableFuture

abstract class CodeWithMeCollectZippedLogsActionBase : AnAction(), DumbAware {
  /**
   * Used as the body text of the failure notification.
   */
  @Nls
  abstract fun getProductName(project: Project?): String

  /**
   * Keyed to the runtime subclass, so log entries name the concrete action.
   */
  private val logger = Logger.getInstance(this::class.java)

  /**
   * Enables both prompts and ignores the resulting file; only a failed future is handled, by
   * logging it and posting an error notification.
   */
  override fun actionPerformed(e: AnActionEvent) {
    runAction(e.project, askAboutSensitiveData = true, askAboutClients = true)
      .handleAsync { _, error ->
        if (error != null) {
          logger.error(error)
          Notifications.Bus.notify(Notification(NOTIFICATION_GROUP_ID, CodeWithMePlatformBundle.message("notification.title.log.collection.failed"),
                                                getProductName(e.project), NotificationType.ERROR))
        }

      }
  }

  /**
   * When [askAboutClients] is `false`, client logs are always collected; otherwise only if the project has users.
   */
  fun runAction(project: Project?,
                askAboutSensitiveData: Boolean,
                askAboutClients: Boolean): CompletableFuture<File?> {
    // The confirmation dialog is modal and shown synchronously, so this must run on the dispatch
    // thread.
    application.assertIsDispatchThread()
    // Runs as the local client, so the dialog and user lookup apply to the local user; the inner
    // return exits runAction itself.
    return ClientId.withClientId(ClientId.localId) {
      if (askAboutSensitiveData
          && Messages.showOkCancelDialog(project, IdeBundle.message(decodeString(-1848934444, -1848945017, 8166581777874L.toInt())), IdeBundle.message(decodeString(-1848934443, -1848941522, 8166581777874L.toInt())), CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText(), Messages.getWarningIcon()) != Messages.OK) {
        // Cancelling completes with null rather than an error, so actionPerformed posts no failure
        // notification.
        return CompletableFuture.completedFuture(null)
      }

      val users = project?.let { UserManager.getInstance(it).users.toList() }
      // With askAboutClients true and no project, users is null and client logs are skipped; with
      // askAboutClients false they are collected whatever users holds.
      val collectClientLogs = !askAboutClients || !users.isNullOrEmpty()

      // The true flag makes the task cancellable; its indicator is handed to collectLogs, and the
      // task ends with the application lifetime.
      application.lifetime.startUnderBackgroundProgressAsync(
        IdeBundle.message(decodeString(-1848934441, 1848942188, 8166581777874L.toInt())), true) {
        collectLogs(project, indicator, collectClientLogs)
      }.asCompletableFuture()
    }
  }

  /**
   * Runs in the background task with its indicator; the returned file, possibly null, completes
   * runAction's future.
   */
  abstract fun collectLogs(project: Project?,
                           indicator: ProgressIndicator,
                           collectClientLogs: Boolean): File?

  companion object {
    // Both arrays share slot indices: unpackStrings fills the first, and decodeString caches its
    // output in the second.
    private val encodedStrings: Array<String?> = arrayOfNulls(15)
    private val decodedStrings: Array<String?> = arrayOfNulls(15)

    // Cycled by character position modulo 7 when unmasking chunks.
    private val chunkKeys = intArrayOf(5, 120, 78, 69, 72, 102, 123)

    // Indexed by the low byte of an entry's first character to get the offset subtracted from both
    // decoding keys.
    private val substitution = intArrayOf(
      144, 147, 48, 7, 173, 32, 4, 83, 228, 22, 166, 196, 75, 245, 88, 186,
      154, 170, 131, 151, 133, 34, 141, 148, 57, 8, 110, 178, 104, 243, 140, 242,
      92, 124, 254, 24, 235, 93, 188, 204, 199, 225, 38, 41, 94, 10, 169, 56,
      59, 168, 108, 47, 174, 13, 230, 127, 43, 95, 160, 211, 176, 80, 54, 3,
      234, 53, 205, 91, 72, 247, 100, 197, 28, 129, 250, 222, 252, 84, 78, 63,
      123, 18, 36, 221, 96, 109, 89, 16, 185, 61, 207, 58, 201, 113, 215, 122,
      172, 27, 25, 171, 29, 68, 214, 175, 167, 121, 0, 216, 179, 73, 195, 189,
      219, 117, 2, 97, 206, 240, 111, 70, 193, 42, 44, 152, 138, 183, 128, 49,
      33, 248, 194, 239, 200, 69, 180, 198, 76, 1, 187, 20, 233, 60, 31, 105,
      62, 226, 251, 241, 112, 142, 6, 134, 119, 218, 64, 101, 98, 149, 23, 17,
      159, 136, 208, 164, 120, 231, 255, 103, 229, 232, 190, 30, 99, 244, 21, 71,
      12, 236, 191, 220, 165, 227, 82, 184, 156, 249, 86, 46, 210, 209, 115, 145,
      212, 224, 238, 87, 157, 45, 55, 202, 150, 135, 107, 85, 81, 52, 203, 161,
      9, 153, 139, 19, 155, 146, 192, 102, 246, 130, 213, 65, 79, 66, 181, 11,
      177, 114, 132, 67, 143, 217, 162, 40, 50, 37, 126, 35, 26, 15, 77, 51,
      116, 39, 253, 118, 137, 5, 74, 125, 158, 163, 182, 106, 14, 90, 237, 223)

    init {
      // The second call continues at the slot returned by the first, so the entries do not
      // overlap.
      val nextSlot = unpackStrings("", 22, 19, 0)
      unpackStrings("", 5, 92, nextSlot)
    }

    // Declared after the init block, so the table is already filled when this initializer decodes.
    @JvmField
    val NOTIFICATION_GROUP_ID: String = decodeString(-419355788, -419343531, 56681102764404L.toInt())

    /**
     * Splits [packed] into length-prefixed chunks, unmasks each with [key] and stores them from [firstSlot] on.
     * Returns the next free slot.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, firstSlot: Int): Int {
      var slot = firstSlot
      var length = firstLength
      var start = 0
      while (true) {
        // The first chunk's length comes from firstLength; each later chunk is prefixed by one
        // character whose code is its length.
        val chars = packed.substring(start, start + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with key XOR a position key; for example key 19 at position 0
          // gives 19 xor 5 = 22.
          chars[j] = (chars[j].code xor (key xor chunkKeys[j % 7])).toChar()
        }
        encodedStrings[slot++] = String(chars).intern()
        start += length
        if (start >= packed.length) return slot
        length = packed[start].code
        start++
      }
    }

    /**
     * Decodes an entry of the string table once and caches the result.
     */
    private fun decodeString(slotKey: Int, seed: Int, mask: Int): String {
      val slot = (slotKey xor mask xor 0xffffca0e.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // Throws if the slot was never filled by unpackStrings.
      val chars = encodedStrings[slot]!!.toCharArray()
      val offset = substitution[chars[0].code and 0xff]
      val combined = seed xor mask
      var evenKey = (combined and 0xff) - offset
      if (evenKey < 0) {
        // Wraps a negative difference into 0..255; a low byte of 10 minus an offset of 20 gives
        // -10 + 256 = 246.
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys, and each key is updated from the character just
      // decoded, so characters must be processed front to back.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits (1 becomes 32), then mixes in the decoded
          // character.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so later calls for this slot return the same instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
