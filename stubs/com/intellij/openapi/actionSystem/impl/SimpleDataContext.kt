// Stand-in for the host IDE's data context builder and action presentation factory.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object SimpleDataContext {
  fun builder() = Builder()

  class Builder {
    private val values = HashMap<String, Any?>()
    fun <T> add(key: DataKey<T>, value: T?) = apply { values[key.name] = value }
    fun build() = DataContext { values[it] }
  }
}

class PresentationFactory
