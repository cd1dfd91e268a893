package com.intellij.kubernetes.config

import com.intellij.kubernetes.model.DEFAULT_K8S_VERSION
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Kubernetes settings of one project, kept for the IDE session.
 */
@Service(Service.Level.PROJECT)
class KubernetesProjectSettings {

  class State {
    var getSpecFromCluster: Boolean = false
    /** The API version whose embedded spec is used; null means [DEFAULT_K8S_VERSION]. */
    var apiVersion: String? = null
    /** Embedded CRD definitions chosen per API version. */
    var crdDefinitionsPerVersion: MutableMap<String, MutableList<String>> = mutableMapOf()
    /** CRD and OpenAPI sources (paths or URLs) of the schemas settings page, in table order. */
    var crdDefinitionSetInConfigFiles: MutableSet<String> = linkedSetOf()
  }

  val state: State = State()

  /**
   * Never null: an unset version falls back to the default.
   */
  val apiVersion: String
    get() = state.apiVersion ?: DEFAULT_K8S_VERSION

  /**
   * A fun interface, so subscribers can pass a lambda.
   */
  fun interface Listener {
    fun onCurrentClusterChanged()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic(Listener::class.java)

    fun getInstance(project: Project): KubernetesProjectSettings = project.service()
  }
}
