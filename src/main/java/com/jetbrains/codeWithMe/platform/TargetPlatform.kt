/*
 * Pairs of operating system and CPU architecture; the platform test expects detection to return
 * one of them.
 */
package com.jetbrains.codeWithMe.platform

enum class TargetPlatform {
  MacArm64,
  MacIntel64,
  Linux64,
  LinuxArm64,
  Windows64,
  WindowsArm64,
}
