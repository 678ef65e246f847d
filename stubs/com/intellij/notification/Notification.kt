// Stand-in for the host IDE's notifications: a notification with a title, HTML content and a link listener.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

enum class NotificationType { INFORMATION, WARNING, ERROR }

fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  var listener: NotificationListener? = null
    private set
  var isImportant: Boolean = false
    private set
  var isExpired: Boolean = false
    private set

  fun setListener(listener: NotificationListener): Notification = apply { this.listener = listener }

  fun setImportant(important: Boolean): Notification = apply { isImportant = important }

  fun expire() {
    isExpired = true
  }
}
