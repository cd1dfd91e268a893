// Stand-in for the host IDE API: registry keys with plugin.xml defaults; -Dkey=value overrides.
package com.intellij.openapi.util.registry

import com.intellij.host.PluginDescriptor

object Registry {
  fun `is`(key: String) = value(key).toBoolean()

  internal fun value(key: String): String = System.getProperty(key)
    ?: PluginDescriptor.extensions("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
    ?: error("Unknown registry key $key")
}

class RegistryManager {
  fun intValue(key: String) = Registry.value(key).toInt()
}
