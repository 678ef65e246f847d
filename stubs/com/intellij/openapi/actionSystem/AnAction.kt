// Stand-in for the host IDE's actions: an action performed for an event in a project, and the registry of actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

interface DataContext

class AnActionEvent(val project: Project?)

abstract class AnAction(val templateText: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** A group of actions; performing the group itself does nothing. */
open class DefaultActionGroup(vararg actions: AnAction) : AnAction() {
  val childActions: MutableList<AnAction> = actions.toMutableList()

  override fun actionPerformed(e: AnActionEvent) {}
}

class Presentation {
  private val clientProperties = ConcurrentHashMap<String, Any>()

  fun putClientProperty(key: String, value: Any?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }
}

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
