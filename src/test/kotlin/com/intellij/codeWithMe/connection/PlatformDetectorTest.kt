/*
 * Checks detectPlatform against an expectation rebuilt from the os.name and os.arch properties of
 * the machine running the test.
 */
package com.intellij.codeWithMe.connection

import com.jetbrains.codeWithMe.platform.TargetPlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlatformDetectorTest {
  @Test
  fun `detects the platform from os name and arch`() {
    val os = System.getProperty("os.name")
    // Only aarch64 and arm64 count as ARM; every other arch expects the 64-bit non-ARM variant.
    val arm = System.getProperty("os.arch") in setOf("aarch64", "arm64")
    // Any OS whose name starts with neither Linux nor Mac expects a Windows platform; FreeBSD on
    // amd64, for example, expects Windows64.
    val expected = when {
      os.startsWith("Linux") -> if (arm) TargetPlatform.LinuxArm64 else TargetPlatform.Linux64
      os.startsWith("Mac") -> if (arm) TargetPlatform.MacArm64 else TargetPlatform.MacIntel64
      else -> if (arm) TargetPlatform.WindowsArm64 else TargetPlatform.Windows64
    }
    assertEquals(expected, PlatformDetector.detectPlatform())
  }
}
