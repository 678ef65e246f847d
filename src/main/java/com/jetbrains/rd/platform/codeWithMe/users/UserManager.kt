/*
 * Keeps one UserManager per project in a weak map, so a manager lasts as long as its project is
 * referenced. users is a reactive set that observers can subscribe to. fullSyncUsers is a
 * concurrent set that isFullSyncWith checks.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** The users of a project's session, and the ones whose state is fully synchronised with this side. */
class UserManager {
  val users: ViewableSet<RdUserModel> = ViewableSet()

  val sessionEnabled: IProperty<Boolean> = Property(false)

  /**
   * A concurrent key set, so it can be changed from several threads without locking.
   */
  val fullSyncUsers: MutableSet<RdUserModel> = ConcurrentHashMap.newKeySet()

  /**
   * Membership uses data-class equality: a model with the same id and name counts as the same
   * user.
   */
  fun isFullSyncWith(user: RdUserModel): Boolean = user in fullSyncUsers

  companion object {
    /**
     * WeakHashMap has no locking of its own, so getInstance synchronises on it.
     */
    private val instances = WeakHashMap<Project, UserManager>()

    @JvmStatic
    fun getInstance(project: Project): UserManager = synchronized(instances) { instances.getOrPut(project) { UserManager() } }
  }
}
