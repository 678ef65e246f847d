// Stand-in for the host IDE's tool window decorator, with the header shown above the contents.
package com.intellij.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator
import java.awt.BorderLayout
import javax.swing.JComponent

open class InternalDecoratorImpl : InternalDecorator() {
  init {
    layout = BorderLayout()
  }

  var headerComponent: JComponent? = null
    set(value) {
      field?.let { remove(it) }
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
      revalidate()
    }

  companion object {
    const val SHARED_ACCESS_KEY = "SharedAccess"
  }
}
