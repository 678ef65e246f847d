// Stand-in for the host IDE's project: an open project of the IDE.
package com.intellij.openapi.project

open class Project(val name: String) {
  @Volatile
  var isDisposed: Boolean = false
}
