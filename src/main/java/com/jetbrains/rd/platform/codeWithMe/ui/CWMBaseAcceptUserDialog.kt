package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.codeWithMe.token.AccessToken
import net.miginfocom.swing.MigLayout
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Asks whether [userName] may join the session; [result] completes with true when accepted, false when declined or hidden.
 * Not modal, so that the IDE stays usable and the session can close it.
 */
open class CWMBaseAcceptUserDialog(project: Project, val userName: String, val clientId: ClientId) : DialogWrapper(project) {
  val result: CompletableFuture<Boolean> = CompletableFuture()

  var token: AccessToken? = null

  private val fingerprintLabel = JLabel()

  init {
    title = userName
    isModal = false
    init()
  }

  fun setFingerprintString(fingerprint: String) {
    fingerprintLabel.text = fingerprint
  }

  override fun createCenterPanel(): JComponent = JPanel(MigLayout("wrap 1")).apply {
    add(JLabel("$userName asks to join. Let in only if this fingerprint matches the guest's:"))
    add(fingerprintLabel)
  }

  override fun doOKAction() {
    super.doOKAction()
    result.complete(true)
  }

  override fun doCancelAction() {
    super.doCancelAction()
    result.complete(false)
  }

  fun hide() = doCancelAction()
}
