// Stand-in for the host IDE's tool window with its decorator (the frame around its contents).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.InternalDecorator

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecorator?
}
