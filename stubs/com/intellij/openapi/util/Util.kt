// Stand-in for the host IDE API: disposal, keys, modification trackers, text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    children.computeIfAbsent(parent) { CopyOnWriteArrayList() } += child
  }

  /** The children first, the last registered first. */
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.reversed()?.forEach(::dispose)
    disposable.dispose()
  }

  fun newDisposable() = Disposable {}
}

class Key<T>(name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

data class TextRange(val startOffset: Int, val endOffset: Int)

annotation class NlsSafe
