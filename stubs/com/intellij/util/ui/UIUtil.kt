// Stand-in for the host IDE's Swing utilities.
package com.intellij.util.ui

import java.awt.Component
import javax.swing.JComponent

object UIUtil {
  @JvmStatic
  fun putClientProperty(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
}

/** Tells where a popup of [T] is shown for a component. */
abstract class PositionTracker<T>(private val component: Component) {
  fun getComponent(): Component = component

  abstract fun recalculateLocation(popup: T): com.intellij.ui.awt.RelativePoint?
}
