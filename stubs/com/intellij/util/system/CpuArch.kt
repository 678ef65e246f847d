// Stand-in for the host IDE's CPU architecture detection: reads os.arch.
package com.intellij.util.system

/**
 * Maps os.arch onto one of five constants.
 */
enum class CpuArch {
  X86, X86_64, ARM32, ARM64, OTHER;

  companion object {
    @JvmField
    val CURRENT: CpuArch = when (System.getProperty("os.arch").lowercase()) {
      "x86_64", "amd64" -> X86_64
      "aarch64", "arm64" -> ARM64
      "x86", "i386", "i486", "i586", "i686" -> X86
      "arm", "arm32" -> ARM32
      else -> OTHER
    }

    @JvmStatic
    fun isIntel64(): Boolean = CURRENT == X86_64

    @JvmStatic
    fun isArm64(): Boolean = CURRENT == ARM64
  }
}
