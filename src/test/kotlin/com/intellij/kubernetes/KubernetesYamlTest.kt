/*
 * Checks how the plug-in decides that YAML is Kubernetes content: per-document and file-name
 * recognition with its opt-out markers, resource identity from apiVersion and kind, Kustomization
 * and strategic-merge-patch detection, name and label validation, and the deprecated-enum warning.
 * Every test opens a throwaway project through openYaml or Host.openProject and closes it with
 * Host.closeProject once the assertions are done.
 */
package com.intellij.kubernetes

import com.intellij.host.EditorSession
import com.intellij.host.Host
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import com.intellij.kubernetes.model.ResourceIdentity
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class KubernetesYamlTest {
  /**
   * A minimal v1 Pod named web, used as content that must be recognized. The second fixture is a
   * bare Kustomization header.
   */
  private val pod = "apiVersion: v1\nkind: Pod\nmetadata: {name: web}\n"
  private val kust = "apiVersion: kustomize.config.k8s.io/v1beta1\nkind: Kustomization\n"

  /**
   * Opens the text under the given file name, asks isKubernetesYaml, and closes the project;
   * `also` keeps the boolean while closing. With the default name, only the content decides.
   */
  private fun k8s(text: String, name: String = "f.yaml") = openYaml(text, name).let { isKubernetesYaml(it).also { _ -> Host.closeProject(it.project) } }

  @Test
  fun kubernetesYamlRecognition() {
    // One Kubernetes document anywhere in a multi-document file is enough. A no-k8s comment after
    // the resource, or with extra text after it, does not turn recognition off.
    assertTrue(k8s("a: 1\n---\n$pod"))
    assertTrue(k8s("$pod# no-k8s\n"))
    assertTrue(k8s("# no-k8s-later\n$pod"))
    // The kustomization.yaml name or the .kyaml extension is enough even when the content is not a
    // resource.
    assertTrue(k8s("resources: [a.yaml]", "kustomization.yaml"))
    assertTrue(k8s("a: 1", "f.kyaml"))
    // A leading "# no-k8s" comment, or "#@no-k8s" after a document separator, opts the whole file
    // out.
    assertFalse(k8s("# no-k8s\n$pod"))
    assertFalse(k8s("---\n#@no-k8s\n$pod"))
    assertFalse(k8s("a: 1"))
    assertFalse(k8s("apiVersion: v2\nname: c", "Chart.yaml"))
    assertFalse(k8s(Path.of("stubs/cluster/kubeconfig").readText()))
  }

  @Test
  fun resourceIdentityNeedsKindAndApiVersion() {
    // Three documents: a Deployment; a Pod whose kind key is quoted with a trailing space; and a
    // Pod with no apiVersion.
    val f = openYaml("apiVersion: apps/v1\nkind: Deployment\nmetadata: {name: a}\n---\napiVersion: v1\n\"kind \": Pod\nmetadata: {name: b}\n---\nkind: Pod\nmetadata: {name: b}")
    val (d, p, k) = f.documents
    // "apps/v1" splits into group apps and version v1. Core "v1" gives an empty group, and the
    // quoted "kind " key still counts.
    assertEquals(ResourceIdentity("apps", "v1", "Deployment"), getDeclaredResourceId(d))
    assertEquals(ResourceIdentity("", "v1", "Pod"), getDeclaredResourceId(p))
    // Without apiVersion there is no identity.
    assertNull(getDeclaredResourceId(k))
    // The single lookup returns the first document named b. The plural lookup also returns the
    // document lacking apiVersion.
    assertSame(p, f.findDocumentByK8sResourceName("b"))
    assertEquals(2, f.findDocumentsByK8sResourceName("b").size)
    Host.closeProject(f.project)
  }

  @Test
  fun kustomizationByNameOrFirstDocumentAndItsPatches() {
    val dir = Files.createTempDirectory("kust")
    mapOf("kustomization.yaml" to "patchesStrategicMerge: [patch.yaml]", "patch.yaml" to pod, "pod.yaml" to pod,
          "k.yaml" to kust, "late.yaml" to "$pod---\n$kust").forEach { (n, t) -> dir.resolve(n).writeText(t) }
    val project = Host.openProject(dir)
    fun psi(n: String) = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(n))!!)
    assertTrue(isKustomizationPsiFile(psi("kustomization.yaml")))
    assertTrue(isKustomizationPsiFile(psi("k.yaml")))
    // A Kustomization that is only the second document does not make the file a kustomization.
    assertFalse(isKustomizationPsiFile(psi("late.yaml")))
    assertFalse(isNonKustomizationK8sFile(psi("k.yaml")))
    assertTrue(isNonKustomizationK8sFile(psi("pod.yaml")))
    // patch.yaml counts as a patch because kustomization.yaml lists it; pod.yaml has identical
    // content but is not listed.
    assertTrue(isKustomizeStrategicMergePatch(psi("patch.yaml")))
    assertFalse(isKustomizeStrategicMergePatch(psi("pod.yaml")))
    // The resolver finds the patchesStrategicMerge entry pointing at patch.yaml. `get()` throws if
    // there is none.
    val ref = project.service<KubernetesResolver>().findKustomizeStrategicMergePatchReferences(psi("patch.yaml")!!).findFirst().get()
    assertTrue(isKustomizeStrategicMergePatchReference(ref))
    Host.closeProject(project)
  }

  @Test
  fun namesAndLabelsFollowKubernetesRules() {
    assertTrue(isResourceNameValid("web-1.example"))
    // 253 characters is the longest accepted name, and 254 fails below. Empty names, uppercase, a
    // leading dash and a trailing dot are rejected.
    assertTrue(isResourceNameValid("a".repeat(253)))
    listOf("", "Web", "-web", "web.", "a".repeat(254)).forEach { assertFalse(isResourceNameValid(it), it) }
    // A dotted prefix plus a name with uppercase, underscore and dash is accepted, and 63
    // characters is the name limit. An uppercase prefix, an empty name after the slash, a leading
    // underscore and 64 characters fail.
    assertTrue(isMapResourceEntryNameValid("example.com/My_label-1"))
    assertTrue(isMapResourceEntryNameValid("a".repeat(63)))
    listOf("Example.com/a", "a/", "_a", "a".repeat(64)).forEach { assertFalse(isMapResourceEntryNameValid(it), it) }
    assertFalse(isLabelTextValid("example.com/a", false))
  }

  @Test
  fun deprecatedEnumLiteralReported() {
    val pv = SAMPLE.resolve("volume.yaml").readText()
    // The sample volume is followed by a copy with Recycle replaced by Retain, so only the first
    // document holds the deprecated literal.
    val f = Files.createTempDirectory("pv").resolve("pv.yaml").apply { writeText("$pv---\n${pv.replace("Recycle", "Retain")}") }
    val s = EditorSession(f)
    val problems = s.run().filter { it.startsWith("problem") }
    s.close()
    assertEquals(1, problems.size, "$problems")
    // Exactly one problem is expected, and it is on 'Recycle' in the first document.
    assertTrue(problems[0].startsWith("problem line 8 'Recycle'"), problems[0])
  }
}
