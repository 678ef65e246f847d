// Stand-in for the host IDE's tool window: its contents exist once it has been shown.
package com.intellij.openapi.wm

interface ToolWindow {
  val contentManagerIfCreated: Any?
}
