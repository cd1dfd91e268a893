package com.intellij.kubernetes.api

import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1Pod
import kotlinx.coroutines.CoroutineScope

/**
 * One context of a kubeconfig, as kubectl sees it; [kubeConfigPath] is the file it was read from.
 */
data class KubernetesContext(val name: String, val namespace: String?, val kubeConfigPath: String)

/**
 * A resource kind as listed across the whole cluster. A failed call logs and gives an empty list.
 */
fun interface KubernetesResourceValue<T : KubernetesObject> {
  /**
   * A failure gives an empty list, never an exception, so an empty result cannot tell "none" from
   * "unreachable".
   */
  suspend fun getValueOrEmptyList(): List<T>
}

/**
 * The API of one kubeconfig context.
 */
interface KubernetesApiModelInterface {
  /**
   * Set by the provider; at most one model holds it, since context names are unique.
   */
  val isSelectedAsCurrentCluster: Boolean
  /** The context's namespace, else "default". */
  val namespace: String
  val currentContext: String
  val currentContextObject: KubernetesContext
  /** Ends with the project. */
  val coroutineScope: CoroutineScope

  /**
   * Nothing is fetched until getValueOrEmptyList is called.
   */
  fun <T : KubernetesObject> getResource(entity: KubernetesEntity): KubernetesResourceValue<T>

  /** The body of a GET on the cluster's API server at [path] (such as "/openapi/v2"), or null when it fails. */
  suspend fun getRaw(path: String): String?

  /** The pod's log, or null when it cannot be read. */
  suspend fun getPodLog(pod: V1Pod): String?
}
