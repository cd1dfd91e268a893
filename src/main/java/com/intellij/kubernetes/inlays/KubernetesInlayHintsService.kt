package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.jetbrains.yaml.psi.YAMLDocument

/**
 * Runs the inlays' background work in a scope that ends with the project.
 */
@Service(Service.Level.PROJECT)
internal class KubernetesInlayHintsService(val coroutineScope: CoroutineScope) {
  /**
   * The computation runs as a child of the service's scope, so it is cancelled when that scope
   * ends with the project.
   */
  fun <T> trackableAsyncInlayComputation(block: suspend CoroutineScope.() -> T): Deferred<T> = coroutineScope.async(block = block)
}

/**
 * Restarts the highlighting passes of [file], so its collectors run again and pick up finished
 * computations.
 */
internal fun refreshInlayHintsForFile(project: Project, file: PsiFile, reason: String) {
  logger<KubernetesInlayHintsService>().debug("Restarting inlays of ${file.name}: $reason")
  // The whole file is restarted, not a range, so every collector of the file runs again.
  DaemonCodeAnalyzer.getInstance(project).restart(file)
}

/**
 * The restart is done on the EDT whatever dispatcher the caller runs on.
 */
internal suspend fun Project.updateDocumentInlays(document: YAMLDocument) = withContext(Dispatchers.EDT) {
  refreshInlayHintsForFile(this@updateDocumentInlays, document.containingFile, "KubernetesInlays.kubernetesObjectLoaded")
}
