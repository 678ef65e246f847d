// Stand-in for the host IDE's logging API: a small logger over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)

  fun info(message: String) = delegate.log(Level.INFO, message)
  fun warn(message: String) = delegate.log(Level.WARNING, message)
  fun warn(message: String, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun error(message: String) = delegate.log(Level.SEVERE, message)
  fun error(message: String, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
  fun debug(message: String) = delegate.log(Level.FINE, message)
  fun debug(t: Throwable) = delegate.log(Level.FINE, t.message, t)
  fun trace(message: String) = delegate.log(Level.FINEST, message)

  companion object {
    // The category here is the bare class name; the IDE's Logger.getInstance(Class) prefixes it
    // with '#'.
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
