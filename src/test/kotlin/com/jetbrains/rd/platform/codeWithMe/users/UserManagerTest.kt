/*
 * Checks UserManager's view of a project's users: which user is the host, when the manager is in
 * full sync, and how broadcastToAllGuests runs a block for each guest under that guest's ClientId.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserManagerTest {
  private val project = Project("users")
  private val userManager = UserManager.getInstance(project)
  /**
   * Built with ClientId.defaultLocalId, which the checks below show makes this user both the host
   * and the local user.
   */
  private val host = RdUserModel(ClientId.defaultLocalId.value, "Alice")
  private val guest = RdUserModel("guest-1", "Bob")

  @Test
  fun `host, full sync and client ids of the project's users`() {
    assertNull(userManager.getHost())
    userManager.users.add(guest)
    userManager.users.add(host)
    assertEquals(host, userManager.getHost())
    // Stays false until a user is added to fullSyncUsers.
    assertFalse(userManager.isInFullSync)
    userManager.fullSyncUsers.add(guest)
    assertTrue(userManager.isInFullSync)

    assertTrue(host.isHost && host.isMe)
    assertFalse(guest.isHost || guest.isMe)
    assertEquals(ClientId("guest-1"), guest.clientId)
  }

  @Suppress("DEPRECATION_ERROR")
  @Test
  fun `broadcast runs the block once per guest, not the host, under that guest's client id, past a failing one`() {
    val otherGuest = RdUserModel("guest-2", "Carol")
    userManager.users.add(guest)
    userManager.users.add(host)
    userManager.users.add(otherGuest)
    val seen = mutableListOf<ClientId?>()
    broadcastToAllGuests(project) {
      seen.add(ClientId.currentOrNull)
      // The first guest's block throws; seeing the second guest afterwards shows that the
      // broadcast goes on past the failure, and the host never appears.
      if (seen.size == 1) throw IllegalStateException("first guest fails")
    }
    assertEquals(listOf(guest.clientId, otherGuest.clientId), seen)
    // The client id is back to null once the broadcast returns.
    assertNull(ClientId.currentOrNull)
  }
}
