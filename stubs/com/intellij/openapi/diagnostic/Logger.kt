// Stand-in for the host IDE API: logging to stderr; debug and info with -Dhost.debug=true.
package com.intellij.openapi.diagnostic

/**
 * Info, like debug, is printed only with -Dhost.debug=true, unlike the platform logger, where info
 * is on by default.
 */
private val debug = java.lang.Boolean.getBoolean("host.debug")

class Logger(private val name: String) {
  fun isDebugEnabled() = debug
  val isDebugEnabled @JvmName("debugEnabled") get() = debug
  fun debug(message: String) = log(debug, "DEBUG", message)
  fun info(message: String) = log(debug, "INFO", message)
  fun warn(message: String, t: Throwable? = null) = log(true, "WARN", message, t)
  fun error(t: Throwable) = log(true, "ERROR", "$t", t)

  private fun log(on: Boolean, level: String, message: String, t: Throwable? = null) {
    if (!on) return
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }

  companion object {
    fun getInstance(type: Class<*>) = Logger(type.simpleName)
  }
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)
