// Stand-in for the host IDE's window manager: one frame a project, whose balloon layout keeps the balloons shown in it.
package com.intellij.openapi.wm

import com.intellij.notification.impl.Balloon
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class BalloonLayout {
  val balloons: MutableList<Balloon> = java.util.concurrent.CopyOnWriteArrayList()

  fun add(balloon: Balloon) {
    balloons.add(balloon)
  }
}

class IdeFrame {
  val balloonLayout: BalloonLayout? = BalloonLayout()
}

class WindowManager {
  private val frames = WeakHashMap<Project, IdeFrame>()

  fun getIdeFrame(project: Project?): IdeFrame? = project?.let { synchronized(frames) { frames.getOrPut(it) { IdeFrame() } } }

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}
