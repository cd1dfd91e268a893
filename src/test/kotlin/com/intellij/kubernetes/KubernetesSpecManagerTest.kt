/*
 * Tests how the spec manager picks the API, CRD and internal spec files for a project opened on a
 * temporary folder, and when the model provider makes a new model. Each test gets a fresh project
 * from the field initializers and closes it afterwards. The expected texts are the embedded 1.33
 * API spec and the embedded volumesnapshotclass CRD, both read from the classpath.
 */
package com.intellij.kubernetes

import com.intellij.host.Host
import com.intellij.kubernetes.config.KubernetesIdeSettings
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.openapi.components.service
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class KubernetesSpecManagerTest {
  private val dir = Files.createTempDirectory("spec")
  private val project = Host.openProject(dir)
  private val specs = project.service<KubernetesSpecManager>()
  private val state = project.service<KubernetesProjectSettings>().state
  /**
   * The `!!` throws when the resource is missing, so a moved embedded spec fails the test at
   * setup.
   */
  private fun res(p: String) = javaClass.classLoader.getResource(p)!!.readText()
  private val api = res("com/intellij/kubernetes/schemas/1.33/openapi-2.0.json")
  private val crd = res("com/intellij/kubernetes/crd/volumesnapshotclass/v1/volumesnapshotclass.yaml")

  @AfterEach
  fun close() = Host.closeProject(project)

  @Test
  fun apiSpecIsEmbeddedOneOfVersionOrDefault() = runBlocking {
    state.apiVersion = "1.33"
    assertEquals(api, specs.getApiSpecFilePath()!!.readText())
    // A version without an embedded spec, such as "0.1", still yields the default 1.33 spec.
    state.apiVersion = "0.1"
    assertEquals(api, specs.getApiSpecFilePath(true)!!.readText())
  }

  @Test
  fun specsFromClusterOnlyForTrustedProject() = runBlocking {
    val folder = Files.createTempDirectory("cluster")
    // The folder holds the cluster's answers: an API spec with no definitions, plus the embedded
    // CRD.
    folder.resolve("openapi-v2.json").writeText("{\"definitions\": {}}")
    folder.resolve("crd.yaml").writeText(crd)
    TestCluster(folder).use { c ->
      c.connect(project)
      state.getSpecFromCluster = true
      // While the project is untrusted, the API spec is the embedded 1.33.json and the only CRD is
      // the embedded one, even though getSpecFromCluster is on.
      System.setProperty("host.project.trusted", "false")
      try {
        assertEquals("1.33.json", specs.getApiSpecFilePath()!!.fileName.toString())
        assertEquals(listOf(crd), specs.getCrdSpecFilePaths()!!.map { it.readText() })
      } finally {
        // Cleared in finally so the property can't reach later code.
        System.clearProperty("host.project.trusted")
      }
      // Once trusted, the true variant yields the cluster's API spec text and a CRD list that
      // contains the volumesnapshotclasses CRD.
      assertEquals("{\"definitions\": {}}", specs.getApiSpecFilePath(true)!!.readText())
      assertTrue(specs.getCrdSpecFilePaths(true)!!.any { "name: volumesnapshotclasses.snapshot" in it.readText() })
    }
  }

  @Test
  fun crdSpecsAskedFirstInFreshSystemFolder() = runBlocking {
    val system = System.getProperty("idea.system.path")
    // A new system folder starts with no stored specs, so this checks that the first CRD request
    // of a fresh project still returns the embedded CRD.
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val fresh = Host.openProject(Files.createTempDirectory("fresh"))
    try {
      assertEquals(listOf(crd), fresh.service<KubernetesSpecManager>().getCrdSpecFilePaths()!!.map { it.readText() })
    } finally {
      Host.closeProject(fresh)
      System.setProperty("idea.system.path", system)
    }
  }

  @Test
  fun crdUrlDownloadedOnceFailedOneGivesNoPath() = runBlocking {
    val hits = AtomicInteger()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Counts requests and answers with the 3 bytes "a: "; port 0 lets the system pick a free port.
    server.createContext("/crd.yaml") { it.use { e -> hits.incrementAndGet(); e.sendResponseHeaders(200, 3); e.responseBody.write("a: ".toByteArray()) } }
    server.start()
    val url = "http://127.0.0.1:${server.address.port}/crd.yaml"
    val urls = service<KubernetesIdeSettings>().state.crdSourceUrls
    // One reachable URL and one whose path has no handler; the second adds no path, so only the
    // embedded CRD and the download are listed.
    state.crdDefinitionSetInConfigFiles += listOf(url, url.replace("crd", "none"))
    urls += url
    try {
      specs.getApiSpecFilePath()
      val paths = specs.getCrdSpecFilePaths()!!
      // Equal paths from a second call, with one hit in total, show the download is reused.
      assertEquals(paths, specs.getCrdSpecFilePaths())
      assertEquals(1, hits.get())
      assertEquals(listOf(crd, "a: "), paths.map { it.readText() })
      assertTrue(specs.isExternalSpecAvailable(url))
      // A local path counts as available when it exists: the project folder does, its child "none"
      // doesn't.
      assertTrue(specs.isExternalSpecAvailable(dir.toString()))
      assertFalse(specs.isExternalSpecAvailable("$dir/none"))
      // After cleanup the downloaded URL no longer counts as available.
      specs.cleanupExternalCrdSpecs()
      assertFalse(specs.isExternalSpecAvailable(url))
    } finally {
      // crdSourceUrls belongs to the application settings, so the URL is removed to keep it out of
      // other tests.
      urls -= url
      server.stop(0)
    }
  }

  @Test
  fun modelResetWhenTrackedSpecChanges() {
    val provider = project.service<KubernetesModelProvider>()
    val model = provider.kubernetesModel
    val internal = runBlocking { specs.getInternalSpecFilePaths()!! }
    assertEquals(setOf("kustomization.yaml", "deprecated-values.yaml").map { res("api-spec/common/$it") }.toSet(),
                 internal.map { it.readText() }.toSet())
    // Changing an untracked file keeps the same model instance, while changing an internal spec
    // and then the API spec each gives a new one.
    Host.fileChanged(dir.resolve("other.yaml").apply { writeText("a: 1") })
    assertSame(model, provider.kubernetesModel)
    Host.fileChanged(internal[0])
    val next = provider.kubernetesModel
    assertNotSame(model, next)
    Host.fileChanged(runBlocking { specs.getApiSpecFilePath()!! })
    val last = provider.kubernetesModel
    assertNotSame(next, last)
    // A current-cluster change published on the settings topic also gives a new model.
    project.messageBus.syncPublisher(KubernetesProjectSettings.TOPIC).onCurrentClusterChanged()
    assertNotSame(last, provider.kubernetesModel)
  }
}
