/*
 * Starts and stops `kubectl port-forward` processes and keeps the running ones in one
 * application-wide list. start builds the command from the API model's current context and the
 * object, then reads kubectl's merged output until every mapping has reported a local port. Only
 * then does it record the process. stop removes one process and ends it, and dispose ends them
 * all.
 */
package com.intellij.kubernetes.view.execution

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * namespace and name address the object for kubectl; entity supplies the kind that prefixes the
 * resource name.
 */
data class KubernetesObjectInfo(val entity: KubernetesEntity, val namespace: String, val name: String)

/** [mappings] are "local:remote"; [addresses] are where kubectl listens. */
class PortForwarding(val objectInfo: KubernetesObjectInfo, val mappings: List<String>, val addresses: List<String>)

class PortForwardingProcess(val apiModel: KubernetesApiModelInterface, val portForwarding: PortForwarding, internal val process: Process)

fun isActive(process: PortForwardingProcess): Boolean = process.process.isAlive

object PortForwardingUtils {
  /** The kinds `kubectl port-forward` accepts. */
  fun getSupportedEntities(): List<KubernetesEntity> =
    listOf(KubernetesEntity.Pod, KubernetesEntity.Deployment, KubernetesEntity.ReplicaSet, KubernetesEntity.Service)
}

/**
 * Runs `kubectl port-forward` (kubectl from PATH); the processes end with the IDE.
 */
@Service(Service.Level.APP)
class KubernetesPortForwardingService : Disposable {
  /**
   * Copy-on-write, so the filter below and the loop in dispose walk a snapshot while start and
   * stop change the list.
   */
  private val processes = CopyOnWriteArrayList<PortForwardingProcess>()

  /**
   * Matches by equality of the API model, so only the processes started with that model are
   * returned.
   */
  fun getPortForwardingProcesses(apiModel: KubernetesApiModelInterface): List<PortForwardingProcess> = processes.filter { it.apiModel == apiModel }

  /** Returns once kubectl listens on every local port; null (output logged) when it ends before. */
  fun start(apiModel: KubernetesApiModelInterface, objectInfo: KubernetesObjectInfo, mappings: List<String>): PortForwardingProcess? {
    val context = apiModel.currentContextObject
    // For a Deployment named "web" in namespace "dev" with mappings ["8080:80"], the command ends
    // with `-n dev port-forward deployment/web 8080:80`.
    val command = listOf("kubectl", "--kubeconfig", context.kubeConfigPath, "--context", context.name, "-n", objectInfo.namespace,
                         "port-forward", "${objectInfo.entity.kind.lowercase()}/${objectInfo.name}") + mappings
    val output = StringBuilder()
    try {
      // stderr joins stdout, so kubectl's error text reaches output and, from there, the log.
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      val lines = process.inputStream.bufferedReader()
      // One "Forwarding from 127.0.0.1:8080 -> 80" per mapping and address.
      val ports = mutableSetOf<String>()
      val addresses = mutableListOf<String>()
      // Counts distinct local ports. With ["8080:80", "9090:90"], lines for 8080 on two addresses
      // add one port, so the loop waits for a line naming 9090 as well. Lines that don't match
      // stay in output and are skipped.
      while (ports.size < mappings.size) {
        // Output that ends before every port is seen throws here, and the catch turns that into a
        // logged null.
        val line = lines.readLine() ?: error("kubectl ended")
        output.appendLine(line)
        val (address, port) = Regex("Forwarding from (.+):(\\d+) ->").find(line)?.destructured ?: continue
        ports += port
        if (address !in addresses) addresses += address
      }
      // kubectl must never block on a full pipe.
      thread(isDaemon = true) { lines.forEachLine { } }
      // The process is recorded only once kubectl listens, so a failed start never shows up in
      // processes.
      return PortForwardingProcess(apiModel, PortForwarding(objectInfo, mappings, addresses), process).also { processes += it }
    }
    catch (e: Exception) {
      // output holds every line read so far, including kubectl's own message.
      logger<KubernetesPortForwardingService>().warn("Cannot run ${command.joinToString(" ")}: $e\n$output")
      return null
    }
  }

  suspend fun stop(process: PortForwardingProcess) {
    // Removed first so listings drop it at once; the blocking destroy and waitFor run on the IO
    // dispatcher.
    processes.remove(process)
    withContext(Dispatchers.IO) {
      process.process.destroy()
      process.process.waitFor()
    }
  }

  /**
   * Unlike stop, this doesn't wait for the processes and leaves them in the list.
   */
  override fun dispose() = processes.forEach { it.process.destroy() }

  companion object {
    fun getInstance(): KubernetesPortForwardingService = service()
  }
}
