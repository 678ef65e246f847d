// Stand-in for the host IDE's UI generation switch: the classic UI.
package com.intellij.ui

class ExperimentalUI {
  companion object {
    @JvmStatic
    fun isNewUI(): Boolean = false
  }
}
