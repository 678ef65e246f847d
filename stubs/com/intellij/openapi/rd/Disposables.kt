// Stand-in for the host IDE's bridge from lifetimes to disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable that is disposed when this lifetime terminates; disposing it earlier ends its own nested lifetime. */
fun Lifetime.createNestedDisposable(): Disposable {
  val nested = LifetimeDefinition(this)
  return Disposable { nested.terminate() }
}
