/*
 * Keeps one API model per context name. The list is filled at construction from each file in
 * KUBECONFIG, or from the default file, and later from files the user picks. Models sit in a
 * copy-on-write list, so readers iterate a snapshot while contexts are added. Picking a context
 * flags that model, publishes the cluster change on the settings topic and restarts highlighting.
 */
package com.intellij.kubernetes.api

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import io.kubernetes.client.util.KubeConfig
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.exists
import kotlin.io.path.reader

/**
 * One API model per context of the kubeconfig (`KUBECONFIG`, else ~/.kube/config)
 * and of the files added later. None is current until the user picks one.
 */
@Service(Service.Level.PROJECT)
class KubernetesApiProvider(private val project: Project, private val coroutineScope: CoroutineScope) {
  private val models = CopyOnWriteArrayList<KubernetesApiModel>()

  init {
    // On Unix, "a:b" yields two files, and the empty piece from "a::b" is skipped.
    val paths = System.getenv("KUBECONFIG") ?: "${System.getProperty("user.home")}/.kube/config"
    paths.split(File.pathSeparator).filter { it.isNotEmpty() }.forEach { addContexts(Path.of(it)) }
  }

  val apiModels: List<KubernetesApiModelInterface>
    get() = models

  val existingContexts: List<KubernetesContext>
    get() = apiModels.map { it.currentContextObject }

  /** Makes the context [name] current (null: none). */
  fun setCurrentContext(name: String?) {
    // A name that matches no context clears every flag, just as null does.
    models.forEach { it.isSelectedAsCurrentCluster = it.currentContext == name }
    project.messageBus.syncPublisher(KubernetesProjectSettings.TOPIC).onCurrentClusterChanged()
    DaemonCodeAnalyzer.getInstance(project).restart()
  }

  /** Adds the contexts of [kubeConfig] whose names are new. */
  fun addContexts(kubeConfig: Path) {
    if (!kubeConfig.exists()) return
    val contexts = try {
      kubeConfig.reader().use { KubeConfig.loadKubeConfig(it) }.contexts.orEmpty()
    }
    catch (e: Exception) {
      logger<KubernetesApiProvider>().warn("Cannot read kubeconfig $kubeConfig: $e")
      return
    }
    for (entry in contexts) {
      // Entries are raw maps from the kubeconfig parser; an entry without a string name is
      // skipped.
      val name = (entry as? Map<*, *>)?.get("name") as? String ?: continue
      // The first file to define a name wins, and a later context with the same name is ignored.
      if (models.any { it.currentContext == name }) continue
      val context = entry["context"] as? Map<*, *>
      val info = KubernetesContext(name, context?.get("namespace") as? String, kubeConfig.toAbsolutePath().toString())
      models += KubernetesApiModel(info, coroutineScope)
    }
  }

  companion object {
    fun getInstance(project: Project): KubernetesApiProvider = project.service()
  }
}
