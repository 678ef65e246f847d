// Stand-in for the host's lifetime library: a lifetime runs its termination actions, newest first, once.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /** Runs [action] when this lifetime terminates, or at once when it already has. */
  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(actions) { if (isAlive) actions.add(action).let { false } else true }
    if (runNow) action()
  }

  /** Calls [opening] and registers [terminationAction] only while this lifetime is alive. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? = synchronized(actions) {
    if (!isAlive) return null
    opening().also { actions.add(terminationAction) }
  }

  internal fun terminateLifetime() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    val eternal: Lifetime = Lifetime()
  }
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

class LifetimeDefinition(parent: Lifetime = Lifetime.eternal) : Lifetime() {
  val lifetime: Lifetime get() = this

  init {
    parent.onTermination { terminate() }
  }

  fun terminate() = terminateLifetime()
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return LifetimeDefinition(parent).also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
    current = null
  }
}
