// Stand-in for the host IDE's message bundle. Its texts are the host's and are not here: a key stands for its text.
package com.intellij.ide

object IdeBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = key
}
