// Stand-in for the IDE platform's Logger over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Names the logger by the bare class name, where the IDE prefixes "#".
 */
class Logger(name: String) {
  private val log = java.util.logging.Logger.getLogger(name)

  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)
  fun info(message: String) = log.info(message)
  fun warn(message: String) = log.warning(message)
  fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(cls.name)
  }
}

inline fun <reified T> logger(): Logger = Logger.getInstance(T::class.java)
