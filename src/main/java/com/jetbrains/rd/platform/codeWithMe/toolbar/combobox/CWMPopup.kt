/*
 * Turns an action group into a Swing popup menu. The menu can be shown at a point, centred in a
 * window, or centred in the focused window. However it closes, the dispose callback runs.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.awt.RelativePoint
import java.awt.KeyboardFocusManager
import java.awt.Window
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * A popup menu of the actions of [group], at most [maxRowCount] rows; numbered when [showNumbers].
 * [disposeCallback] runs when the popup closes. Actions here have no disabled state, so all are shown.
 */
class CWMPopup(group: DefaultActionGroup,
               @Suppress("UNUSED_PARAMETER") dataContext: DataContext,
               showNumbers: Boolean,
               disposeCallback: Runnable,
               maxRowCount: Int,
               @Suppress("UNUSED_PARAMETER") showDisabledActions: Boolean,
               preselectActionCondition: ((Any) -> Boolean)?) {
  private val menu = JPopupMenu()

  init {
    // Only the first maxRowCount child actions become rows; the rest are left out.
    group.childActions.take(maxRowCount).forEachIndexed { index, action ->
      val text = action.templateText ?: action.toString()
      // Numbers start at 1, so the third row reads "3. text".
      val item = JMenuItem(if (showNumbers) "${index + 1}. $text" else text)
      item.addActionListener { action.actionPerformed(AnActionEvent(null)) }
      menu.add(item)
      // When several actions match, the last one is selected, because each match overwrites
      // selectedIndex.
      if (preselectActionCondition?.invoke(action) == true) menu.selectionModel.selectedIndex = index
    }
    menu.addPopupMenuListener(object : PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {}
      // This listener fires on every hide, including cancel and the cancel() method, so the
      // callback runs once each time the menu closes.
      override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) = disposeCallback.run()
      override fun popupMenuCanceled(e: PopupMenuEvent?) {}
    })
  }

  fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)

  fun showInCenterOf(window: Window) {
    val size = menu.preferredSize
    // The menu is centred by its preferred size: a window 800 wide and a menu 200 wide give x =
    // 300. The offset is negative when the menu is larger than the window.
    menu.show(window, (window.width - size.width) / 2, (window.height - size.height) / 2)
  }

  fun showInFocusCenter() {
    val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    // With no active window the menu has no invoker, and 0, 0 is taken as a screen position.
    if (window != null) showInCenterOf(window) else menu.show(null, 0, 0)
  }

  fun cancel() {
    // Hiding the menu fires popupMenuWillBecomeInvisible, so this also runs disposeCallback.
    menu.isVisible = false
  }
}
