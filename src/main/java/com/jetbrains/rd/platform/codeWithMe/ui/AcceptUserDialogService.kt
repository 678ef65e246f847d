/*
 * Creates the accept-user dialog through one shared instance. The class and its factory method are
 * open, so a subclass can return another dialog.
 */
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

open class AcceptUserDialogService {
  open fun createAcceptUserDialog(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog =
    CWMBaseAcceptUserDialog(project, userName, clientId)

  companion object {
    // getInstance always returns this one object, created along with the companion.
    private val instance = AcceptUserDialogService()

    @JvmStatic
    fun getInstance(): AcceptUserDialogService = instance
  }
}
