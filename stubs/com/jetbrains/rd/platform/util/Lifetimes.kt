// Stand-in for the host's lifetime of a user-data holder (the application, a project): alive until the holder ends.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap

private val lifetimes = WeakHashMap<UserDataHolder, LifetimeDefinition>()

val UserDataHolder.lifetime: Lifetime
  get() = synchronized(lifetimes) { lifetimes.getOrPut(this) { LifetimeDefinition() } }
