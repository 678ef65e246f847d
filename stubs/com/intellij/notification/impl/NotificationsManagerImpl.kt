// Stand-in for the host IDE's notification balloons: a balloon of a notification, hidden with its parent disposable.
package com.intellij.notification.impl

import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.BalloonLayoutData

class Balloon(val notification: Notification, val layoutData: BalloonLayoutData) {
  @Volatile
  var isHidden: Boolean = false
    private set

  fun hide() {
    isHidden = true
  }
}

class NotificationsManagerImpl {
  companion object {
    @JvmStatic
    fun createBalloon(frame: IdeFrame, notification: Notification, showCallout: Boolean, hideOnClickOutside: Boolean,
                      layoutData: BalloonLayoutData, parentDisposable: Disposable): Balloon {
      return Balloon(notification, layoutData)
    }
  }
}
