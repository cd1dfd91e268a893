package com.intellij.kubernetes.splitApi

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.openapi.project.Project

/**
 * The project's cluster access as the editor sees it.
 */
class KubernetesApiProviderProxy private constructor(private val provider: KubernetesApiProvider) {

  /** The model of the current context, or null when none is current. */
  fun findModelForEditor(): KubernetesApiModelInterface? = provider.apiModels.firstOrNull { it.isSelectedAsCurrentCluster }

  companion object {
    /**
     * Each call makes a new proxy; the proxy holds nothing but the provider.
     */
    suspend fun getInstanceAsync(project: Project): KubernetesApiProviderProxy = KubernetesApiProviderProxy(KubernetesApiProvider.getInstance(project))
  }
}
