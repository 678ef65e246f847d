// Stand-in for the host IDE's plug-in manager: this code runs as a built plug-in, not from the IDE's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
