// Stand-in for the host IDE's dialogs: a real JDialog holding the dialog's panel above a row of action buttons.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.WindowConstants

/**
 * The project is ignored and the window gets no owner, unlike the IDE's dialog, which is parented
 * to the project's window.
 */
abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") project: Project?) {
  private val window = JDialog(null as java.awt.Frame?, true)

  var exitCode: Int = CANCEL_EXIT_CODE
    private set

  var isModal: Boolean
    get() = window.isModal
    set(value) {
      window.isModal = value
    }

  var title: String?
    get() = window.title
    set(value) {
      window.title = value
    }

  /**
   * Unlike the IDE's OK action, this one sets no DEFAULT_ACTION, so init marks no default button
   * for it.
   */
  protected val okAction: Action = DialogAction(CommonBundle.getOkButtonText()) { doOKAction() }
  protected val cancelAction: Action = DialogAction(CommonBundle.getCancelButtonText()) { doCancelAction() }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

  /** Builds the window; subclasses call it once their own fields are set. */
  protected fun init() {
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    for (action in createActions()) {
      val button = JButton(action)
      buttons.add(button)
      if (action.getValue(DEFAULT_ACTION) == true) window.rootPane.defaultButton = button
      if (action.getValue(FOCUSED_ACTION) == true) window.addWindowListener(object : WindowAdapter() {
        override fun windowOpened(e: WindowEvent) {
          button.requestFocusInWindow()
        }
      })
    }
    val content = JPanel(BorderLayout())
    createCenterPanel()?.let { content.add(it, BorderLayout.CENTER) }
    content.add(buttons, BorderLayout.SOUTH)
    window.contentPane = content
    window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = doCancelAction()
    })
  }

  /** Shows the window; for a modal dialog this returns once it is closed. */
  fun show() {
    window.pack()
    window.setLocationRelativeTo(null)
    window.isVisible = true
  }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    window.dispose()
  }

  /**
   * Closes even when the action is disabled; the IDE's DialogWrapper closes only when the action
   * is enabled.
   */
  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  protected class DialogAction(name: String, private val perform: () -> Unit) : AbstractAction(name) {
    override fun actionPerformed(e: ActionEvent?) = perform()
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
    const val DEFAULT_ACTION = "DefaultAction"
    const val FOCUSED_ACTION = "FocusedAction"
  }
}

object Messages {
  const val OK = 0

  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  /** Returns [OK] when the first button is chosen. */
  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, icon,
                                 arrayOf(okText, cancelText), okText)
}
