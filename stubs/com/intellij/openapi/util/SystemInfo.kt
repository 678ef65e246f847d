// Stand-in for the host IDE's system information: the operating system as the JVM reports it.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField
  val OS_NAME: String = System.getProperty("os.name")

  @JvmField
  val isMac: Boolean = OS_NAME.startsWith("Mac")

  @JvmField
  val isLinux: Boolean = OS_NAME.startsWith("Linux")

  @JvmField
  val isWindows: Boolean = OS_NAME.startsWith("Windows")
}

object SystemInfoRt {
  @JvmField
  val isWindows: Boolean = SystemInfo.isWindows
}

interface UserDataHolder

object EmptyRunnable : Runnable {
  @JvmField
  val INSTANCE: Runnable = this

  override fun run() {}
}
