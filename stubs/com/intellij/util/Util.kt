// Stand-in for the host IDE API: small utilities.
package com.intellij.util

import java.net.URI

inline fun <reified T> Any?.asSafely(): T? = this as? T

object Urls {
  /** The parsed URL, or null when [url] is not one. */
  fun parse(url: String, asLocalIfNoScheme: Boolean): URI? = runCatching { URI(url) }.getOrNull()
}
