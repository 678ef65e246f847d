// Stand-in for the host IDE's disposable: something that releases its resources once.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
