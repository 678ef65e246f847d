// Stand-in for the host IDE's progress indicator: tells a background task that it was cancelled.
package com.intellij.openapi.progress

class ProgressIndicator {
  @Volatile
  var isCanceled: Boolean = false
    private set

  fun cancel() {
    isCanceled = true
  }
}
