// Stand-in for the host IDE API: system folder, read actions, UI dispatchers, modality.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object PathManager {
  /** -Didea.system.path, else ~/.cache/k8s-host/system. */
  fun getSystemDir(): Path =
    Path.of(System.getProperty("idea.system.path") ?: "${System.getProperty("user.home")}/.cache/k8s-host/system")
}

/** Nothing writes PSI in the host: no lock. */
suspend fun <T> readAction(action: () -> T): T = action()

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing
val Dispatchers.UI: CoroutineContext get() = Dispatchers.Swing

object ModalityState {
  fun current() = this
}

/**
 * Modality is dropped here; the IDE's element carries the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
