package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URI
import java.util.concurrent.RecursiveTask

// The release to rebuild: files are published under baseUrl/version/.
data class DesiredVersion(val baseUrl: String, val version: String)

// Fetches files of the desired release (any URL scheme the JDK opens: http(s), file, jar).
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  fun get(name: String): ByteArray {
    val uri = URI("${desiredVersion.baseUrl.trimEnd('/')}/${desiredVersion.version}/$name")
    return uri.toURL().openStream().use { it.readAllBytes() }
  }
}

// Downloads one release file in a fork-join pool; get() returns its bytes.
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = releaseGetter.get(name)
}
