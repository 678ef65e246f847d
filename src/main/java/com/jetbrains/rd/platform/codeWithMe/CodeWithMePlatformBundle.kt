/*
 * Looks up a localised text by key in the messages.CodeWithMePlatformBundle resource bundle and
 * fills its placeholders with MessageFormat.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

class CodeWithMePlatformBundle private constructor() {
  companion object {
    private const val BUNDLE = "messages.CodeWithMePlatformBundle"

    /**
     * The bundle is loaded on the first message call, not when the class loads.
     */
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
  }
}
