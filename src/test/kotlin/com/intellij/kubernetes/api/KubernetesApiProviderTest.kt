/*
 * Exercises KubernetesApiProvider against the TestCluster server. It covers registering kubeconfig
 * contexts, the namespace each model gets, which model is current, listing pods across namespaces,
 * and how failed calls turn into null or empty results. Each test closes its project in finally,
 * and `use` stops the server.
 */
package com.intellij.kubernetes.api

import com.intellij.host.Host
import com.intellij.kubernetes.TestCluster
import com.intellij.kubernetes.config.KubernetesProjectSettings
import io.kubernetes.client.openapi.models.V1Pod
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class KubernetesApiProviderTest {
  /**
   * Fetches Pods and collapses the result to a list. The second test relies on this list being
   * empty after the server stops.
   */
  private fun pods(m: KubernetesApiModelInterface) = runBlocking { m.getResource<V1Pod>(KubernetesEntity.Pod).getValueOrEmptyList() }

  @Test fun `contexts are read once each, namespace falls back to default, a kind is listed across namespaces`() {
    val dir = Files.createTempDirectory("cluster")
    // Pod a is in namespace x; pod b has no namespace.
    dir.resolve("p.yaml").writeText("apiVersion: v1\nkind: Pod\nmetadata: {name: a, namespace: x}\n---\napiVersion: v1\nkind: Pod\nmetadata: {name: b}\n")
    // A kubeconfig whose only context has a cluster name but no namespace.
    val bare = Files.createTempFile("kubeconfig", "").apply { writeText("apiVersion: v1\nkind: Config\ncontexts:\n- name: bare\n  context: {cluster: c}\n") }
    val project = Host.openProject(dir)
    try {
      TestCluster(dir).use { c ->
        val provider = KubernetesApiProvider.getInstance(project)
        var changed = 0
        // Counts settings-change messages so the test can check how many times the current cluster
        // was published.
        project.messageBus.connect(project).subscribe(KubernetesProjectSettings.TOPIC, KubernetesProjectSettings.Listener { changed++ })
        c.connect(project, "sample-dev")
        // Adding the same kubeconfig a second time must not create extra models.
        provider.addContexts(c.kubeconfig)
        provider.addContexts(bare)
        // Three context calls but one message: only setting the current context publishes.
        assertEquals(1, changed, "picking a context publishes onCurrentClusterChanged")
        assertEquals(listOf("sample" to "default", "sample-dev" to "dev", "bare" to "default"),
                     provider.existingContexts.map { it.name to provider.apiModels.single { m -> m.currentContext == it.name }.namespace })
        val dev = provider.apiModels.single { it.isSelectedAsCurrentCluster }
        assertEquals("sample-dev", dev.currentContext)
        // The dev model still lists pods from x and default, in file order, so listing is not
        // limited to its own namespace.
        assertEquals(listOf("x/a", "default/b"), pods(dev).map { "${it.metadata?.namespace}/${it.metadata?.name}" })
      }
    }
    finally { Host.closeProject(project) }
  }

  @Test fun `a failed call gives null or an empty list`() {
    val project = Host.openProject(Files.createTempDirectory("p"))
    try {
      // The model is taken while the server runs; `use` stops the server when the block returns.
      val model = TestCluster().use { c ->
        c.connect(project)
        KubernetesApiProvider.getInstance(project).apiModels.single { it.isSelectedAsCurrentCluster }.also {
          assertTrue(pods(it).isNotEmpty())
          // An unknown path yields null instead of throwing.
          assertNull(runBlocking { it.getRaw("/nowhere") }, "an error status")
        }
      }
      // After the server is stopped, the same call yields an empty list.
      assertEquals(emptyList<V1Pod>(), pods(model), "server stopped")
    }
    finally { Host.closeProject(project) }
  }
}
