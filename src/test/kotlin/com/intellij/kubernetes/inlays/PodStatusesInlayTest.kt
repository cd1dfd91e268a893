/*
 * Tests the pod-status inlays the editor host draws over YAML whose objects TestCluster also
 * serves as cluster state. `open` repeats passes until two successive listings are equal. `at`
 * picks a line's entry, `n` reads the inlay number from it, and `hit` clicks or hovers and waits
 * for the coroutines the click started. `rules` builds a cluster file and an edited copy with
 * extra Deployments to check status precedence and Deployment pod counting.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.host.EditorSession
import com.intellij.kubernetes.SAMPLE
import com.intellij.kubernetes.TestCluster
import com.intellij.kubernetes.answer
import com.intellij.kubernetes.config.KubernetesIdeSettings
import com.intellij.openapi.components.service
import java.awt.event.MouseEvent.BUTTON1
import java.awt.event.MouseEvent.BUTTON3
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PodStatusesInlayTest {
  /** Opens [path] (connected to [cluster]) and runs the passes until the listing stays the same. */
  private fun open(path: Path, cluster: TestCluster?, block: EditorSession.(List<String>) -> Unit) = EditorSession(path.toAbsolutePath()).run {
    try {
      cluster?.connect(project)
      // The lazy sequence calls run() again and again; zipWithNext pairs neighbours, and the first
      // equal pair ends it. If the listing never settles, this does not stop.
      block(generateSequence { run() }.zipWithNext().first { (a, b) -> a == b }.first)
    } finally { close() }
  }

  private fun List<String>.at(line: Int) = firstOrNull { " line $line " in it }.orEmpty()
  /**
   * Takes the digits after the first '#' up to the next space, so an entry with "#2 line" gives 2.
   */
  private val String.n get() = substringAfter('#').substringBefore(' ').toInt()

  /** Inlay [n] at [x] gets [button] (0 hovers), popups get [answers]; waits for what it started, returns the printed lines. */
  private fun EditorSession.hit(n: Int, x: Int?, button: Int = BUTTON1, vararg answers: String): List<String> {
    // Answers must be queued before the mouse event so that popups read them and the printed lines
    // are captured.
    val out = answer(*answers)
    val job = project.service<KubernetesInlayHintsService>().coroutineScope.coroutineContext.job
    // Snapshots the service scope's child jobs before the click. Only jobs created by the click
    // are joined afterwards, not work that was already running.
    val before = job.children.toSet()
    mouse(n, x, button)
    runBlocking { (job.children - before).forEach { it.join() } }
    return out
  }

  @Test
  fun `pods, job and deployment show the cluster's state and open pods and logs`() = TestCluster().use { c ->
    open(SAMPLE.resolve("pods.yaml"), c) { l ->
      assertTrue("[KUBERNETES_INLAY_SUCCESS (Running)]" in l.at(4), "$l")
      assertTrue(l.at(30).endsWith("[KUBERNETES_INLAY_ERROR (Error)][REFERENCE_HYPERLINK_COLOR Open logs] | 7-42 \"Error\", 55-118 \"Open logs\""), "$l")
      assertTrue("(Terminating)]" in l.at(43), "$l")
      // x 80 falls inside the 55-118 range of the "Open logs" segment asserted above, so the click
      // opens the log.
      assertTrue("[notification] Log of crashing: starting; error: cannot reach the database" in hit(l.at(30).n, 80))
      val services = hit(l.at(4).n, null).single { it.startsWith("[notification] Services:") }
      assertTrue("default/crashing" in services && services.endsWith("; selected default/hello"), services)
    }
    open(SAMPLE.resolve("job.yaml"), c) { l -> assertTrue("[KUBERNETES_INLAY_SUCCESS (Succeeded)]" in l.at(4), "$l") }
    open(SAMPLE.resolve("deployment.yaml"), c) { l ->
      assertTrue("[KUBERNETES_INLAY_SUCCESS (<Succeeded>2)][KUBERNETES_INLAY_ERROR (<Failed>1)][REFERENCE_HYPERLINK_COLOR Open logs]" in l.at(7), "$l")
      // Button 0 hovers; at x 60 on the Deployment inlay it shows the failure tooltip.
      assertEquals(listOf("[tooltip] 1 CrashLoopBackOff"), hit(l.at(7).n, 60, 0))
    }
  }

  @Test
  fun `icons-only toggle in the port button's popup flips the setting and restarts the hints`() = open(SAMPLE.resolve("pods.yaml"), null) { l ->
    val settings = KubernetesIdeSettings.getInstance().state
    try {
      // Emptying the restart semaphore means tryAcquire below only sees restarts caused by the
      // toggle.
      DaemonCodeAnalyzer.restarts.drainPermits()
      // A right click opens the port button's menu, and answer "2" picks Show Icons Only. The menu
      // shows the state before toggling.
      assertTrue("  2. [ ] Show Icons Only" in hit(l.at(10).n, null, BUTTON3, "2"))
      assertTrue(settings.inlaysIconsOnly && DaemonCodeAnalyzer.restarts.tryAcquire())
      assertTrue("  2. [x] Show Icons Only" in hit(l.at(10).n, null, BUTTON3, "2"))
      assertTrue(!settings.inlaysIconsOnly)
    } finally { settings.inlaysIconsOnly = false }
  }

  @Test
  fun `a pass while a pod's status is still asked for reuses that request`() {
    // A single running Pod p, served by the cluster and opened in the editor.
    val f = Files.createTempDirectory("k8s-slow").resolve("p.yaml").apply { writeText(pod("p", "phase: Running")) }
    val hits = AtomicInteger()
    TestCluster(f.parent).use { c ->
      // Each request asks for another pass and answers late, so the pass finds the status still pending.
      c.server.createContext("/api/v1/pods") { e ->
        e.use {
          // Each request is counted, grants one restart permit to ask for another pass, and
          // answers only after 300 ms.
          hits.incrementAndGet()
          DaemonCodeAnalyzer.restarts.release()
          Thread.sleep(300)
          val body = "{\"items\": [{\"metadata\": {\"name\": \"p\", \"namespace\": \"default\"}, \"status\": {\"phase\": \"Running\"}}]}".toByteArray()
          e.sendResponseHeaders(200, body.size.toLong())
          e.responseBody.write(body)
        }
      }
      EditorSession(f.toAbsolutePath()).run {
        // The first run may end before the document's object is parsed; the refresh timer (10 s) stays out of it.
        try { c.connect(project); generateSequence { run() }.take(3).first { "(Running)" in it.at(1) }; assertEquals(1, hits.get()) } finally { close() }
      }
    }
  }

  private fun docs(vararg d: String) = d.joinToString("\n---\n")
  /**
   * Pods and Jobs are flow mappings on one line; `meta` is appended inside metadata.
   */
  private fun pod(name: String, status: String, meta: String = "") = "{apiVersion: v1, kind: Pod, metadata: {name: $name$meta}, status: {$status}}"
  private fun job(name: String, status: String, meta: String = "") = "{apiVersion: batch/v1, kind: Job, metadata: {name: $name$meta}, status: {$status}}"
  private fun dep(name: String, app: String) = "{apiVersion: apps/v1, kind: Deployment, metadata: {name: $name}, spec: {replicas: 1, selector: {matchLabels: {$app}}}}"
  /**
   * Adds one owner reference of the given kind and uid.
   */
  private fun own(kind: String, uid: String) = ", ownerReferences: [{apiVersion: apps/v1, kind: $kind, name: o, uid: $uid}]"
  /**
   * One container status in the given state. Passing initContainerStatuses as the key moves it to
   * init containers.
   */
  private fun cs(state: String, key: String = "containerStatuses") =
    "$key: [{name: c, image: i, imageID: i, ready: false, restartCount: 1, state: {$state}}]"
  /**
   * A deletion timestamp marks the object as terminating.
   */
  private val gone = ", deletionTimestamp: \"2025-01-10T10:00:00Z\""
  /**
   * Both Complete and Failed conditions are true, to see which one wins.
   */
  private val failed = "conditions: [{type: Complete, status: \"True\"}, {type: Failed, status: \"True\"}]"

  /** The cluster's objects (c.yaml) and the edited file (e.yml): the same plus Deployments the cluster doesn't have. */
  private fun rules(block: EditorSession.(List<String>, (String) -> Int) -> Unit) {
    val dir = Files.createTempDirectory("k8s-rules")
    // Jobs and pods cover each status rule. Deployment d1 (uid u1) owns ReplicaSet r1. Pods a1-a5
    // are owned or labeled for d1, b1 and b2 are labeled d2, and c0-c8 are labeled d4 with various
    // failures.
    val cluster = docs(
      job("jf", failed), job("jc", "failed: 1, succeeded: 1, active: 1"), job("js", "succeeded: 1, active: 1"), job("ja", "active: 1"),
      job("jp", ""), job("jt", failed, gone), pod("pt", "phase: Running, " + cs("waiting: {reason: CrashLoopBackOff}"), gone),
      "{apiVersion: apps/v1, kind: Deployment, metadata: {name: d1, uid: u1}}",
      "{apiVersion: apps/v1, kind: ReplicaSet, metadata: {name: r1, uid: r1${own("Deployment", "u1")}}}",
      pod("a1", "phase: Running", own("ReplicaSet", "r1")), pod("a2", "phase: Pending", own("Deployment", "u1")),
      pod("a3", "phase: Running", ", labels: {app: d1}" + own("ReplicaSet", "x")), pod("a4", "phase: Running", ", labels: {app: d1}"),
      pod("a5", "phase: Running, " + cs("waiting: {reason: CrashLoopBackOff}"), gone + own("ReplicaSet", "r1")),
      pod("b1", "phase: Running", ", labels: {app: d2}"), pod("b2", "phase: Running", ", labels: {app: d2}" + own("ReplicaSet", "x")),
      *listOf(
        "phase: Running, " + cs("terminated: {exitCode: 1, reason: OOMKilled}"), "phase: Running, " + cs("terminated: {exitCode: 1, reason: Error}"),
        "phase: Failed, reason: Evicted", "phase: Pending, conditions: [{type: PodScheduled, status: \"False\", reason: Unschedulable}]",
        "phase: Pending, " + cs("waiting: {reason: CrashLoopBackOff}", "initContainerStatuses"), "phase: Pending, " + cs("waiting: {reason: ImagePullBackOff}"),
        "phase: Pending, " + cs("waiting: {reason: ImagePullBackOff}"), "phase: Pending, " + cs("waiting: {reason: ContainerCreating}"), "phase: Failed",
      ).mapIndexed { i, s -> pod("c$i", s, ", labels: {app: d4}") }.toTypedArray())
    dir.resolve("c.yaml").writeText(cluster)
    // The same documents plus Deployments d1 to d4. d3 has an empty selector, and d2 to d4 do not
    // exist in the cluster.
    val edited = dir.resolve("e.yml").apply { writeText(docs(cluster, dep("d1", "app: d1"), dep("d2", "app: d2"), dep("d3", ""), dep("d4", "app: d4"))) }
    val lines = edited.readLines()
    // Documents are one per line, so indexOfLast + 1 gives the 1-based line of the last document
    // with that name. For d1 that is the appended Deployment.
    TestCluster(dir).use { c -> open(edited, c) { l -> block(l) { name -> lines.indexOfLast { "{name: $name" in it } + 1 } } }
  }

  @Test
  fun `job conditions win over counters, counters order failed, succeeded, active, pending and terminating comes first`() = rules { l, line ->
    val status = { name: String -> Regex("\\((\\w+)\\)").find(l.at(line(name)))?.groupValues?.get(1) }
    // Expected order, traced by case: jf Failed by condition; jc failed counter beats succeeded
    // and active; js Succeeded; ja Running; jp Pending with empty status; jt and pt Terminating
    // despite failure or crash loop.
    assertEquals(listOf("Failed", "Failed", "Succeeded", "Running", "Pending", "Terminating", "Terminating"),
                 listOf("jf", "jc", "js", "ja", "jp", "jt", "pt").map(status), "$l")
  }

  @Test
  fun `deployment counts pods by owners, else by labels of unowned pods, none for an empty selector, errors largest first`() = rules { l, line ->
    assertTrue(l.at(line("d1")).contains("[KUBERNETES_INLAY_SUCCESS (<Succeeded>1)][KUBERNETES_INLAY_OTHER (<ToolWindowTimer>1)][KUBERNETES_INLAY_OTHER (<Close>1)] |"), "$l")
    // d2 owns nothing, so only unowned pods with app: d2 count: b1 yes, b2 no.
    assertTrue(l.at(line("d2")).contains(": [KUBERNETES_INLAY_SUCCESS (<Succeeded>1)] |"), "$l")
    assertEquals("", l.at(line("d3")))
    // c7 (ContainerCreating) is the one pending pod, and the other eight are failures.
    assertTrue(l.at(line("d4")).contains(": [KUBERNETES_INLAY_OTHER (<ToolWindowTimer>1)][KUBERNETES_INLAY_ERROR (<Failed>8)][REFERENCE_HYPERLINK_COLOR Open logs] |"), "$l")
    // The two Error entries are c1 and c8, so a plain Failed phase shows as Error. Equal counts
    // appear in alphabetical order.
    assertEquals(listOf("[tooltip] 2 Error; 2 ImagePullBackOff; 1 CrashLoopBackOff; 1 Evicted; 1 OOMKilled; 1 Unschedulable"), hit(l.at(line("d4")).n, 60, 0))
  }
}
