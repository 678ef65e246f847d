// Stand-in for the host IDE's application: runs UI work on the Swing event dispatch thread.
package com.intellij.util

import com.intellij.openapi.util.UserDataHolder
import javax.swing.SwingUtilities

open class Application : UserDataHolder {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun assertIsDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

val application: Application = Application()
