// The host's part, as the IDE would play it: an application and a project, the session's users, then the plug-in's entry points.
// Usage: Example HOST_NAME [GUEST_NAME ...]; the last user named is asked about in the access dialog.
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.connection.PlatformDetector
import com.intellij.codeWithMe.ui.AccessNotification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.token.AccessToken
import com.jetbrains.rd.platform.codeWithMe.info.BuildDescriptor
import com.jetbrains.rd.platform.codeWithMe.info.SessionInfo
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.getHost
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Builds a project with the named users, prints the detected platform, the host and an encoded
 * build descriptor, and then asks through the access dialog whether the last named user may join.
 * It blocks on the answer and prints it.
 */
fun main(args: Array<String>) {
  // With no arguments the session has two users, Host and Guest, so the dialog asks about Guest.
  val names = args.ifEmpty { arrayOf("Host", "Guest") }
  val project = Project("example")
  val userManager = UserManager.getInstance(project)
  // Only the first user gets the default local ClientId value as its id; every other user's id is
  // its own name.
  names.forEachIndexed { index, name ->
    userManager.users.add(RdUserModel(if (index == 0) ClientId.defaultLocalId.value else name, name))
  }

  println("Platform: ${PlatformDetector.detectPlatform()}")
  println("Host: ${userManager.getHost()}")

  val session = SessionInfo(InetAddress.getLocalHost().hostName, names[0], System.getProperty("user.dir"), Date(), 0, true, 0)
  println("Build descriptor: ${BuildDescriptor("example", "1.0", Date(), 1, listOf(session), 0).toBase64()}")

  val guest = userManager.users.last()
  val token = AccessToken(UUID.randomUUID().toString())
  // The fingerprint is the first 8 bytes of the token's SHA-256 as colon-joined hex pairs, so it
  // has 8 groups of 2 digits each.
  val fingerprint = MessageDigest.getInstance("SHA-256").digest(token.value.toByteArray()).take(8).joinToString(":") { "%02x".format(it) }
  val lifetime = LifetimeDefinition()
  val accepted = AccessNotification.showNewAccessNotification(project, lifetime, guest.name, ClientId(guest.clientIdValue), fingerprint, token)
  // get() blocks until the dialog completes the future.
  println("${guest.name} let in: ${accepted.get()}")
  lifetime.terminate()
  // exitProcess ends the JVM even while Swing threads are still running.
  exitProcess(0)
}
