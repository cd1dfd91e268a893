package com.intellij.kubernetes

import com.intellij.host.Host
import com.intellij.host.HostConsole
import com.intellij.host.cluster.startCluster
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.jetbrains.yaml.psi.YAMLFile

val SAMPLE: Path = Path.of("stubs/cluster/sample")

/** Writes [text] as [name] into a new project folder and opens it as the IDE does. */
fun openYaml(text: String, name: String = "file.yaml"): YAMLFile {
  val dir = Files.createTempDirectory("k8s-test")
  // trimIndent lets callers pass indented raw strings.
  val path = dir.resolve(name).apply { writeText(text.trimIndent()) }
  val project = Host.openProject(dir)
  // The cast expects the file name to map to the YAML file type.
  return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path)!!) as YAMLFile
}

/** The user's answers to the next popups and dialogs, one a line; returns what the host prints from now on. */
fun answer(vararg lines: String): MutableList<String> {
  // Every answer ends with a newline, including the last one, so each read gets a whole line.
  HostConsole.input = lines.joinToString("\n", postfix = "\n").reader().buffered()
  // Output goes to the new list from now on, so a list from an earlier call stops growing.
  return mutableListOf<String>().also { HostConsole.printed = it }
}

/** The cluster stand-in serving [folder] on a free port, with a kubeconfig whose contexts point at it. */
class TestCluster(folder: Path = SAMPLE) : AutoCloseable {
  val server = startCluster(folder)
  val kubeconfig: Path = Files.createTempFile("kubeconfig", ".yaml").apply {
    // The stub kubeconfig points at port 18080. Swapping in the server's real port makes every
    // context reach this server.
    writeText(Path.of("stubs/cluster/kubeconfig").readText().replace("18080", "${server.address.port}"))
  }

  /** Adds the kubeconfig's contexts to [project] and makes [context] current. */
  fun connect(project: Project, context: String? = "sample") = KubernetesApiProvider.getInstance(project).run {
    addContexts(kubeconfig)
    setCurrentContext(context)
  }

  /**
   * stop(0) does not wait for open exchanges.
   */
  override fun close() = server.stop(0)
}
