// Stand-in for the host IDE's notification bus: shown notifications are logged.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger

interface Notifications {
  object Bus {
    private val logger = Logger.getInstance(Notifications::class.java)

    @JvmStatic
    fun notify(notification: Notification) {
      logger.info("[${notification.type}] ${notification.title}: ${notification.content}")
    }
  }
}
