/*
 * Tests the port-forwarding buttons drawn over container and service ports. It covers offering
 * contexts when none is set, starting a forwarding from a typed mapping, opening the browser,
 * stopping it, and buttons for database images. `click` presses the inlay on a given editor line,
 * `at` runs a pass and returns that line's entry, and `open` stops every forwarding of the
 * project's models before closing the session.
 */
package com.intellij.kubernetes.inlays

import com.intellij.host.EditorSession
import com.intellij.kubernetes.SAMPLE
import com.intellij.kubernetes.TestCluster
import com.intellij.kubernetes.answer
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.database.KubernetesDatabaseCredentials
import com.intellij.kubernetes.database.KubernetesDatabaseTypes.getDatabaseType
import com.intellij.kubernetes.database.KubernetesPortForwardingDatabaseType.*
import com.intellij.kubernetes.view.execution.KubernetesPortForwardingService
import com.intellij.kubernetes.view.execution.isActive
import com.intellij.kubernetes.view.mappers.yamlToKubernetesObject
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.event.MouseEvent.BUTTON1
import java.awt.event.MouseEvent.BUTTON3
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

private val service get() = KubernetesPortForwardingService.getInstance()
private fun EditorSession.models() = KubernetesApiProvider.getInstance(project).apiModels
/**
 * indexOfFirst is 0-based, while the inlay numbers passed to mouse start at 1.
 */
private fun EditorSession.click(line: Int, b: Int = BUTTON1) =
  mouse(inlays.indexOfFirst { editor.document.getLineNumber(it.offset) + 1 == line } + 1, null, b)
/** Runs the passes; the inlay on [line], "" when none. */
private fun EditorSession.at(line: Int) = run().firstOrNull { " line $line offset" in it }.orEmpty()
/**
 * Binds two sockets on port 0, reads the ports the system assigned, and closes the sockets.
 */
private fun freePorts() = List(2) { ServerSocket(0) }.map { it.use { s -> s.localPort } }

/** Opens [path] (with [cluster]'s contexts, "sample" current), then stops this project's forwardings and closes it. */
private fun open(path: Path, cluster: TestCluster? = null, block: EditorSession.(List<String>) -> Unit) {
  val s = EditorSession(path.toAbsolutePath())
  try { cluster?.connect(s.project); s.block(s.run()) }
  finally {
    // Stops the forwardings of every model, so no port-forward process survives the test.
    runBlocking { s.models().flatMap(service::getPortForwardingProcesses).forEach { service.stop(it) } }
    s.close()
  }
}

class PortForwardingInlayTest {
  @Test fun `pick a context, forward, open in browser, stop`() = TestCluster().use { c ->
    open(SAMPLE.resolve("deployment.yaml")) { first ->
      assertTrue(first.any { " line 18 " in it } && first.any { " line 87 " in it }, "container and service port buttons: $first")
      // No context is set yet, so the click offers Add Contexts; the answers choose it and type
      // the kubeconfig path.
      var out = answer("1", "${c.kubeconfig}")
      click(18)
      assertTrue("  1. Add Contexts..." in out, "$out")
      // Now the click offers Set Current Context, and the answers choose sample.
      out = answer("1", "1")
      click(18)
      assertTrue("  1. Set Current Context..." in out && "  1. sample" in out, "$out")
      val (l) = freePorts()
      // The local:remote mapping is queued for the prompt of the later click.
      answer("$l:80")
      assertTrue(run().any { "(Running)" in it }, "pod pills")
      click(18)
      // A running forwarding swaps the button to the PpWeb icon, and clicking it again opens the
      // local port in the browser.
      assertTrue("PpWeb" in at(18))
      out = answer()
      click(18)
      assertTrue("[browser] http://127.0.0.1:$l" in out, "$out")
      val p = service.getPortForwardingProcesses(models().single { it.isSelectedAsCurrentCluster }).single()
      out = answer("1")
      // A right click opens the menu, and answer 1 stops the forwarding.
      click(18, BUTTON3)
      assertTrue("  1. Stop Port Forwarding" in out, "$out")
      assertTrue(p.process.waitFor(10, SECONDS), "kubectl ended")
      // Once the process ends, the button is back to the ForwardPorts icon.
      assertTrue("ForwardPorts" in at(18))
    }
  }

  @Test fun `no button for a UDP port, an ephemeral container's port or a pod without metadata`() {
    open(SAMPLE.resolve("deployment.yaml")) { l -> assertEquals(listOf(true, false), listOf(18, 20).map { n -> l.any { " line $n " in it } }) }
    open(SAMPLE.resolve("pods.yaml")) { l -> assertEquals(listOf(true, false), listOf(61, 66).map { n -> l.any { " line $n " in it } }) }
    val f = Files.createTempDirectory("n").resolve("pod.yaml")
    f.writeText("apiVersion: v1\nkind: Pod\nspec:\n  containers:\n  - name: c\n    image: nginx\n    ports:\n    - containerPort: 80\n")
    // A pod without metadata gets no inlays at all.
    open(f) { l -> assertEquals(listOf("inlays: 0"), l) }
  }

  @Test fun `only a local-colon-remote mapping counts as forwarding the port`() = TestCluster().use { c ->
    val (p, l) = freePorts()
    val f = Files.createTempDirectory("m").resolve("pod.yaml")
    f.writeText("apiVersion: v1\nkind: Pod\nmetadata: {name: m}\nspec:\n  containers:\n  - name: c\n    image: nginx\n    ports:\n    - containerPort: $p\n")
    open(f, c) {
      // Each click starts a process, so the count grows by one each time. Only the third mapping,
      // local:remote, shows the forwarding icon.
      for ((i, m) in listOf(":$p", "$p", "$l:$p").withIndex()) {
        answer(m)
        click(9)
        assertEquals(i + 1, service.getPortForwardingProcesses(models()[0]).count(::isActive), m)
        assertEquals(i == 2, "PpWeb" in at(9), m)
      }
    }
  }

  @Test fun `database image offers a data source with the Secret's credentials, else the plug-in manager`() = TestCluster().use { c ->
    assertEquals(listOf(POSTGRESQL, POSTGRESQL, MYSQL, null),
                 listOf("docker.io/library/postgres:16", "bitnami/postgresql@sha256:ab", "reg:5000/mysql", "nginx:1.27").map(::getDatabaseType))
    open(SAMPLE.resolve("postgres.yaml"), c) {
      val (l) = freePorts()
      answer("$l:5432")
      // The first click forwards the port and the button shows Dbms. The second click offers the
      // plug-in install, whose notification action opens the plug-in manager settings.
      click(18)
      assertTrue("Dbms" in at(18))
      val out = answer()
      click(18)
      assertTrue("  1. Install database plugin" in out, "$out")
      Notification.last!!.actions[0].actionPerformed(AnActionEvent(context))
      assertTrue(out.any { it.startsWith("[settings] preferences.pluginManager") }, "$out")
      // Element 1 after splitting on "---" is the second YAML document, the database pod.
      val pod = SAMPLE.resolve("postgres.yaml").readText().split("---")[1].yamlToKubernetesObject()!!
      runBlocking {
        // The first model finds the Secret and returns user, password and database. The second
        // model's namespace has no such Secret, so the password is null.
        assertEquals(KubernetesDatabaseCredentials("app", "s3cr3t", "appdb"), databaseCredentials(pod, models()[0], POSTGRESQL))
        assertNull(databaseCredentials(pod, models()[1], POSTGRESQL).password, "no such Secret in sample-dev's namespace")
      }
    }
  }
}
