// Stand-in for the host IDE's tool window decorator: the panel around a tool window's contents.
package com.intellij.openapi.wm.impl

import javax.swing.JPanel

abstract class InternalDecorator : JPanel()
