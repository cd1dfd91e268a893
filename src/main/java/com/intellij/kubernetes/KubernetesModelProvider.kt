package com.intellij.kubernetes

import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.model.KubernetesModel
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Holds the Kubernetes model of the project, built from the API spec and the internal specs on first use
 * and again after [reset]. A change of the current cluster reloads the specs, since the API spec may come
 * from the cluster.
 */
@Service(Service.Level.PROJECT)
class KubernetesModelProvider(private val project: Project) : Disposable {
  @Volatile
  private var model: KubernetesModel? = null
  @Volatile
  private var reloadSpecs = false

  init {
    // Tied to this service, so the subscription ends when the service is disposed.
    project.messageBus.connect(this)
      .subscribe(KubernetesProjectSettings.TOPIC, KubernetesProjectSettings.Listener { reset(reloadSpecs = true) })
  }

  /**
   * The volatile read skips the lock once a model exists; the second check inside the lock keeps
   * two threads from building two models.
   */
  val kubernetesModel: KubernetesModel
    get() = model ?: synchronized(this) { model ?: KubernetesModel(project, loadSpecPaths()).also { model = it } }

  fun reset(reloadSpecs: Boolean = false) {
    // Only ever sets the flag, so a plain reset after a cluster change still forces the reload on
    // the next build.
    if (reloadSpecs) this.reloadSpecs = true
    model = null
  }

  // Waits for the spec manager, whose loads are bounded by its timeouts; the spec files are then tracked,
  // so that a change of one resets the model.
  private fun loadSpecPaths(): List<Path> = runBlocking(Dispatchers.IO) {
    val specManager = project.service<KubernetesSpecManager>()
    // Read and cleared before loading, so the forced reload happens once; a reset during the load
    // sets it again for the next build.
    val forceReload = reloadSpecs.also { reloadSpecs = false }
    val paths = try {
      val apiSpec = specManager.getApiSpecFilePath(forceReload)
      listOfNotNull(apiSpec) + specManager.getInternalSpecFilePaths().orEmpty()
    } catch (e: Exception) {
      logger<KubernetesModelProvider>().warn("Failed to load the Kubernetes specs", e)
      // A failed load gives a model without specs rather than an exception on every read of
      // kubernetesModel.
      emptyList()
    }
    specManager.specModificationListener.updateTrackedPaths(paths)
    paths
  }

  override fun dispose() = Unit
}
