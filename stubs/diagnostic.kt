// Stand-in for the host's Logger, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  /**
   * Only info is offered here; the host's Logger also has warn, error and debug.
   */
  fun info(message: String) = delegate.info(message)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
