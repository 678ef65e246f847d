// Stand-in for the host IDE's notification panel: a text and action links in a strip.
package com.intellij.ui

import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

/**
 * The status is only stored here; the IDE's panel also takes its background colour from it.
 */
open class EditorNotificationPanel(val status: Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  enum class Status { Info, Warning, Error }

  private val label = JLabel().also { add(it) }

  fun setText(text: String) {
    label.text = text
  }

  fun createActionLabel(text: String, action: () -> Unit): JLabel = JLabel("<html><a href=''>$text</a></html>").also {
    it.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    it.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = action()
    })
    add(it)
  }
}

open class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent?) {}
  override fun ancestorRemoved(event: AncestorEvent?) {}
  override fun ancestorMoved(event: AncestorEvent?) {}
}
