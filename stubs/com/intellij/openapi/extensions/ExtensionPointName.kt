// Stand-in for the host IDE API: extension points from plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.host.PluginDescriptor

class ExtensionPointName<T : Any>(private val name: String) {
  /** An instance of the `implementation` class of each extension registered under this qualified name. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> by lazy {
    PluginDescriptor.extensions(name).map { PluginDescriptor.instantiate(it.getValue("implementation")) as T }
  }
}
