// Stand-in for the host IDE's balloon layout settings.
package com.intellij.ui

class BalloonLayoutData(val showFullContent: Boolean) {
  companion object {
    @JvmStatic
    fun fullContent(): BalloonLayoutData = BalloonLayoutData(true)
  }
}
