// Stand-in for the host IDE API: a disposable.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
