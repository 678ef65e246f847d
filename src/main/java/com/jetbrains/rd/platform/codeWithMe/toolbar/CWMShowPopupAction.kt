package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.actionSystem.DataContext
import javax.swing.JButton

class CWMShowPopupAction {
  /** The toolbar button that opens the session popup under itself. */
  class CwmShowPopupButton(private val dataContext: DataContext) : JButton() {
    private val popup = ToolbarActionTrackingPopup()

    init {
      addActionListener { popup.show(dataContext, this) }
    }
  }
}
