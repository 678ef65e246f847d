// Stand-in for the host IDE's background progress: runs a task on a background thread until its lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ProgressScope(val title: String, val indicator: ProgressIndicator)

fun <T> Lifetime.startUnderBackgroundProgressAsync(title: String, canBeCancelled: Boolean, action: ProgressScope.() -> T): Deferred<T> {
  val scope = ProgressScope(title, ProgressIndicator())
  val deferred = CoroutineScope(Dispatchers.IO).async { scope.action() }
  onTermination {
    if (canBeCancelled) scope.indicator.cancel()
    deferred.cancel()
  }
  return deferred
}
