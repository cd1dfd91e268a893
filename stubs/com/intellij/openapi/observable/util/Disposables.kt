// Stand-in for the host IDE API: disposal listeners.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.whenDisposed(listener: () -> Unit) = Disposer.register(this) { listener() }
