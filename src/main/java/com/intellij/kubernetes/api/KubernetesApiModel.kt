/*
 * Talks to one cluster through a client-java ApiClient, built on first use from the context's
 * kubeconfig file. getResource derives the REST path of a kind, fetches it through getRaw and
 * parses the list's "items" array into the kind's model class. getPodLog reuses getRaw. Exceptions
 * are logged and turned into null or an empty list rather than thrown to callers.
 */
package com.intellij.kubernetes.api

import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.logger
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.ApiClient
import io.kubernetes.client.openapi.JSON
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.util.ClientBuilder
import io.kubernetes.client.util.KubeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The API of one kubeconfig context over client-java.
 */
class KubernetesApiModel(override val currentContextObject: KubernetesContext, override val coroutineScope: CoroutineScope) : KubernetesApiModelInterface {
  /**
   * Only code in the module can set it; the provider does so when a context is picked.
   */
  override var isSelectedAsCurrentCluster: Boolean = false
    internal set
  override val namespace: String
    get() = currentContextObject.namespace ?: "default"
  override val currentContext: String
    get() = currentContextObject.name

  /**
   * The client is built lazily, so a broken kubeconfig first fails on the first request, inside
   * getRaw's catch.
   */
  private val client: ApiClient by lazy {
    val file = File(currentContextObject.kubeConfigPath)
    val config = file.reader().use { KubeConfig.loadKubeConfig(it) }
    config.setFile(file) // certificate paths are relative to it
    config.setContext(currentContext)
    ClientBuilder.kubeconfig(config).build()
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : KubernetesObject> getResource(entity: KubernetesEntity): KubernetesResourceValue<T> = KubernetesResourceValue {
    // Core kinds live under /api and all others under /apis/<group>. Pod gives "/api/v1/pods" and
    // Deployment gives "/apis/apps/v1/deployments", both without a namespace, so they list across
    // the cluster.
    val prefix = if (entity.group.isEmpty()) "/api" else "/apis/${entity.group}"
    val list = getRaw("$prefix/${entity.version}/${entity.plural}") ?: return@KubernetesResourceValue emptyList()
    try {
      // A body without "items", or one that cannot be parsed, ends in the catch and yields an
      // empty list.
      JsonParser.parseString(list).asJsonObject.getAsJsonArray("items").map { JSON.getGson().fromJson(it, entity.modelClass) as T }
    }
    catch (e: Exception) {
      logger<KubernetesApiModel>().warn("Cannot read ${entity.plural} of $currentContext: $e")
      emptyList()
    }
  }

  override suspend fun getRaw(path: String): String? = withContext(Dispatchers.IO) {
    try {
      // The client's call adds the context's token or basic auth.
      client.buildCall(client.basePath, path, "GET", emptyList(), emptyList(), null, mutableMapOf(), mutableMapOf(), mutableMapOf(),
                       arrayOf("BearerToken"), null).execute().use {
        // Non-success codes fall through to the warning and then to the final null.
        if (it.isSuccessful) return@withContext it.body.string()
        logger<KubernetesApiModel>().warn("GET $path on $currentContext: ${it.code}")
      }
    }
    catch (e: Exception) {
      logger<KubernetesApiModel>().warn("GET $path on $currentContext failed: $e")
    }
    null
  }

  override suspend fun getPodLog(pod: V1Pod): String? =
    getRaw("/api/v1/namespaces/${pod.metadata?.namespace ?: namespace}/pods/${pod.metadata?.name}/log")
}
