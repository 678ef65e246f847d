/*
 * Extension helpers that classify each RdUserModel by comparing its ClientId with the local ids,
 * plus a deprecated loop that runs a block under each non-host user's ClientId.
 */
@file:JvmName("UserManagerKt")

package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

fun UserManager.getHost(): RdUserModel? {
  return users.find { it.isHost }
}

/**
 * True if any user passes isFullSyncWith; false when users is empty.
 */
val UserManager.isInFullSync: Boolean
  get() {
    return users.any {
      isFullSyncWith(it)
    }
  }

val RdUserModel.isMe: Boolean get() = clientId == ClientId.localId

val RdUserModel.isHost: Boolean get() = clientId == ClientId.defaultLocalId

@Deprecated("Use ClientSessionsManager.forEachGuestAppSession {}, or ClientSessionsManager.forEachGuestProjectSession(project) {}",
            level = DeprecationLevel.ERROR)
fun broadcastToAllGuests(project: Project, actionBlock: () -> Unit) {
  with(UserManager.getInstance(project)) {
    for (user in users.filterNot { it.isHost }) {
      ClientId.withClientId(user.clientId) {
        val logger = Logger.getInstance(UserManager::class.java)
        // Exceptions are logged per user, so one failing guest does not stop the loop.
        runCatching { actionBlock() }.getOrLogException(logger)
      }
    }
  }
}

/**
 * Rebuilt from clientIdValue on every access.
 */
val RdUserModel.clientId: ClientId get() = ClientId(this.clientIdValue)
