/*
 * Builds information-type notifications from a display id, a title and a content text.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

object CommonNotifications {
  enum class DisplayId(val value: String) {
    ACCEPT_DECLINE("accept.decline"),
  }

  /**
   * displayId is a plain string, so pass DisplayId.value, for example "accept.decline".
   */
  fun createNotification(displayId: String, title: String, content: String): Notification =
    Notification(displayId, title, content, NotificationType.INFORMATION)
}
