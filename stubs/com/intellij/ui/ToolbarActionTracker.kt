// Stand-in for the host IDE's tracker of a popup attached to a toolbar action: it follows the action's component.
package com.intellij.ui

import com.intellij.openapi.actionSystem.Presentation
import java.awt.Component
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import javax.swing.JComponent

abstract class ToolbarActionTracker<T> {
  var pointProvider: ((Component, T) -> Point)? = null

  private val followed = HashMap<JComponent, ComponentListener>()

  abstract fun wasCreated(): Boolean
  abstract fun assignTo(presentation: Presentation, pointProvider: (Component, T) -> Point)
  abstract fun hidePopup()
  abstract fun init(component: JComponent, pointProvider: (Component, T) -> Point)
  abstract fun hideOrRepaint(component: JComponent)
  abstract fun canShow(): Boolean
  abstract fun show(component: JComponent, pointProvider: (Component, T) -> Point)
  abstract fun dispose()

  /** Sets the popup up for [component] and repaints or hides it whenever the component moves, resizes or hides. */
  open fun followToolbarComponent(component: JComponent, toolbar: JComponent, pointProvider: (Component, T) -> Point) {
    if (!canShow()) return
    init(component, pointProvider)
    val listener = object : ComponentAdapter() {
      override fun componentMoved(e: ComponentEvent) = hideOrRepaint(component)
      override fun componentResized(e: ComponentEvent) = hideOrRepaint(component)
      override fun componentHidden(e: ComponentEvent) = hideOrRepaint(component)
    }
    followed.put(component, listener)?.let { component.removeComponentListener(it) }
    component.addComponentListener(listener)
  }

  fun unfollowComponent(component: JComponent) {
    followed.remove(component)?.let { component.removeComponentListener(it) }
  }

  companion object {
    const val PRESENTATION_POPUP_KEY = "ToolbarActionTracker.popup"
  }
}
