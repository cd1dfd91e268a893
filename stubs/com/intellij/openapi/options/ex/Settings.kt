// Stand-in for the host IDE's settings window as its pages see it: find a page, select it.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

interface Settings {
  fun <T : Configurable> find(type: Class<T>): T?
  fun select(configurable: Configurable)

  companion object {
    val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
