package com.intellij.codeWithMe.ui

import com.intellij.openapi.ui.DialogWrapper
import net.miginfocom.swing.MigLayout
import java.awt.Component
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A modal message with a checkbox and one button per option; [exitCode] is the index of the chosen option,
 * or -1 when the dialog is closed without choosing one.
 */
class ConfirmationWithCheckboxDialog(
  private val message: String,
  title: String,
  private val options: Array<String>,
  checkboxText: String,
  checked: Boolean,
  private val defaultOptionIndex: Int,
  private val focusedOptionIndex: Int,
  private val icon: Icon?,
  @Suppress("UNUSED_PARAMETER") parent: Component?,
) : DialogWrapper(null) {
  private val checkBox = JCheckBox(checkboxText, checked)

  init {
    this.title = title
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(MigLayout("wrap 2")).apply {
    add(JLabel(icon), "spany 2, top")
    add(JLabel(message))
    add(checkBox)
  }

  override fun createActions(): Array<Action> = Array(options.size) { index ->
    DialogAction(options[index]) { close(index) }.apply {
      putValue(DEFAULT_ACTION, index == defaultOptionIndex)
      putValue(FOCUSED_ACTION, index == focusedOptionIndex)
    }
  }

  override fun doCancelAction() = close(-1)
}
