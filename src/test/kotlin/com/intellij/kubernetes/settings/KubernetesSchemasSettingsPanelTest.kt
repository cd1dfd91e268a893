/*
 * Tests the Kubernetes settings pages and the spec manager against a project that is opened for
 * each test instance and closed after each test. `find` locates controls in the Swing tree. The
 * tests cover how the schemas page saves and restores its rows and checkbox, when an external spec
 * counts as available, and what applying the cluster page does to the current context.
 */
package com.intellij.kubernetes.settings

import com.intellij.host.Host
import com.intellij.kubernetes.KubernetesSpecManager
import com.intellij.kubernetes.TestCluster
import com.intellij.kubernetes.answer
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.config.SpecSource
import com.intellij.kubernetes.ui.SpecSourceTableItem
import com.intellij.kubernetes.ui.SpecSourceTableView
import com.intellij.openapi.components.service
import com.sun.net.httpserver.HttpServer
import java.awt.Component
import java.awt.Container
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.JComboBox
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class KubernetesSchemasSettingsPanelTest {
  /**
   * JUnit 5 creates a new instance for each test by default, so every test gets its own project.
   */
  private val project = Host.openProject(Files.createTempDirectory("k8s-settings"))
  private val state get() = KubernetesProjectSettings.getInstance(project).state

  @AfterEach fun close() = Host.closeProject(project)

  /**
   * Depth-first search that returns this component if it matches, else the first match among its
   * children, else null.
   */
  private fun <T> Component.find(c: Class<T>): T? =
    if (c.isInstance(this)) c.cast(this) else (this as? Container)?.components?.firstNotNullOfOrNull { it.find(c) }

  @Test fun `schemas page loses rows or checkbox on apply, reset or isModified`() {
    val page = KubernetesSchemasConfigurable(project)
    // reset() loads the saved state into the freshly created controls.
    val ui = page.createComponent().also { page.reset() }
    val table = ui.find(SpecSourceTableView::class.java)!!
    val box = ui.find(JCheckBox::class.java)!!
    assertFalse(page.isModified())
    // The rows include a blank entry and a duplicate a.yaml.
    table.model.items = listOf("a.yaml", " ", "http://h/b.yaml", "a.yaml").map { SpecSourceTableItem(SpecSource(it)) }
    box.isSelected = true
    assertTrue(page.isModified())
    page.apply()
    // apply drops the blank and duplicate rows and keeps the first-seen order.
    assertEquals(listOf("a.yaml", "http://h/b.yaml"), state.crdDefinitionSetInConfigFiles.toList())
    assertTrue(state.getSpecFromCluster)
    // The table still holds the raw rows, yet the page compares as unchanged.
    assertFalse(page.isModified(), "blank and duplicate rows count as changes")
    // Queued for the URL prompt that addUrl opens; the surrounding spaces are trimmed.
    answer(" http://h/c.yaml ")
    table.addUrl()
    box.isSelected = false
    assertEquals("http://h/c.yaml", table.items.last().specSource.pathOrUrl)
    assertTrue(page.isModified())
    // reset restores the saved list and the checked box, discarding the added URL and the
    // unchecked box.
    page.reset()
    assertEquals(listOf("a.yaml", "http://h/b.yaml"), table.items.map { it.specSource.pathOrUrl })
    assertTrue(box.isSelected)
    assertFalse(page.isModified())
    page.disposeUIResources()
  }

  @Test fun `spec source shown available when not cached or missing`() {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Answers every path with the same small YAML body.
      createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("kind: X\n".toByteArray()) } }
      start()
    }
    try {
      val specs = project.service<KubernetesSpecManager>()
      // nanoTime keeps the URL unique, so no earlier download can be cached.
      val url = "http://127.0.0.1:${server.address.port}/${System.nanoTime()}.yaml"
      assertFalse(specs.isExternalSpecAvailable(url))
      state.crdDefinitionSetInConfigFiles = linkedSetOf(url)
      // Fetching the specs downloads the configured URL, after which it counts as available.
      runBlocking { specs.getApiSpecFilePath(); specs.getCrdSpecFilePaths(true) }
      assertTrue(specs.isExternalSpecAvailable(url))
      // An existing local file counts; a missing path or one containing a NUL character does not,
      // and neither throws.
      assertTrue(specs.isExternalSpecAvailable(Files.createTempFile("crd", ".yaml").toString()))
      assertFalse(specs.isExternalSpecAvailable("/no/such/crd.yaml"))
      assertFalse(specs.isExternalSpecAvailable("a\u0000b"))
    } finally { server.stop(0) }
  }

  @Test fun `cluster page apply does not make the chosen context current`() = TestCluster().use { cluster ->
    cluster.connect(project, null)
    val page = KubernetesClusterConfigurable(project)
    val combo = page.createComponent().also { page.reset() }.find(JComboBox::class.java)!!
    assertFalse(page.isModified())
    combo.selectedItem = "sample-dev"
    assertTrue(page.isModified())
    page.apply()
    // After apply, sample-dev is the only model selected as current.
    assertEquals(listOf("sample-dev"), KubernetesApiProvider.getInstance(project).apiModels.filter { it.isSelectedAsCurrentCluster }.map { it.currentContext })
    assertFalse(page.isModified())
  }
}
