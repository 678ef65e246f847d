/*
 * Drives the access dialog in real Swing windows. It shows the dialog for guest Bob with
 * fingerprint ab:cd, closes it by OK, by Cancel or by lifetime termination, then checks the
 * returned future and that no dialog or window is left visible. Helpers find the single visible
 * JDialog and search its component tree for buttons and labels.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.token.AccessToken
import com.jetbrains.rd.platform.codeWithMe.ui.CWMBaseAcceptUserDialog
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.Window
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.SwingUtilities

class AccessNotificationTest {
  /**
   * Terminated after each test, so a dialog left open by a failed test is closed too.
   */
  private val lifetime = LifetimeDefinition()
  private val token = AccessToken("token")

  @AfterEach
  fun terminate() = lifetime.terminate()

  private fun show(): Pair<CompletableFuture<Boolean>, CWMBaseAcceptUserDialog> {
    val accepted = AccessNotification.showNewAccessNotification(Project("access"), lifetime, "Bob", ClientId("guest-1"), "ab:cd", token)
    var dialog: CWMBaseAcceptUserDialog? = null
    // The list is read on the event thread; singleOrNull gives null for zero or several dialogs,
    // which fails the next assertion.
    SwingUtilities.invokeAndWait { dialog = AccessNotification.currentlyVisibleDialogs.singleOrNull() }
    assertNotNull(dialog)
    return accepted to dialog!!
  }

  /**
   * single throws unless exactly one JDialog is visible.
   */
  private fun openWindow(): JDialog = Window.getWindows().filterIsInstance<JDialog>().single { it.isVisible }

  /**
   * Searches nested containers depth-first and collects every component of the given type.
   */
  private fun <T> Container.all(type: Class<T>): List<T> =
    components.flatMap { (if (type.isInstance(it)) listOf(type.cast(it)) else emptyList()) + ((it as? Container)?.all(type) ?: emptyList()) }

  /**
   * doClick presses the button on the event thread, as a user would.
   */
  private fun click(text: String) = SwingUtilities.invokeAndWait { openWindow().all(JButton::class.java).single { it.text == text }.doClick() }

  private fun assertClosedWith(expected: Boolean, accepted: CompletableFuture<Boolean>) {
    // Waits at most 10 seconds; a timeout throws and fails the test.
    assertEquals(expected, accepted.get(10, TimeUnit.SECONDS))
    SwingUtilities.invokeAndWait {
      assertTrue(AccessNotification.currentlyVisibleDialogs.isEmpty())
      // Checking the windows as well shows that the dialog was really hidden, not only removed
      // from the list.
      assertTrue(Window.getWindows().none { it.isVisible })
    }
  }

  @Test
  fun `accepting lets the user in`() {
    val (accepted, dialog) = show()
    // The token given to showNewAccessNotification is expected on the dialog.
    assertEquals(token, dialog.token)
    SwingUtilities.invokeAndWait { assertTrue(openWindow().all(JLabel::class.java).any { it.text == "ab:cd" }) }
    // The future stays incomplete until the user chooses.
    assertFalse(accepted.isDone)
    click("OK")
    assertClosedWith(true, accepted)
  }

  @Test
  fun `declining keeps the user out`() {
    val (accepted, _) = show()
    click("Cancel")
    assertClosedWith(false, accepted)
  }

  @Test
  fun `terminating the lifetime hides the open dialog and keeps the user out`() {
    val (accepted, _) = show()
    // No button is pressed here: ending the lifetime alone is expected to hide the dialog and
    // complete the future with false.
    lifetime.terminate()
    assertClosedWith(false, accepted)
  }
}
