// Stand-in for the host IDE API: work run under a modal progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object ModalTaskOwner {
  fun project(project: Project) = this
}

object TaskCancellation {
  fun cancellable() = this
  fun withButtonText(text: String) = this
}

/** Blocks the caller as the modal progress does. */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T) =
  runBlocking(block = action)
