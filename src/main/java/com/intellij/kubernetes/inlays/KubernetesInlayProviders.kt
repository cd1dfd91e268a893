package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The key of the popup menus of both Kubernetes inlays.
 */
internal val KEY: SettingsKey<NoSettings> = SettingsKey("kubernetes.inlays")

/**
 * Both live in the editor's user data, so each editor of a file has its own collector and refresh
 * job.
 */
private val POD_STATUSES_COLLECTOR = Key.create<PodStatusesInlayCollector>("kubernetes.pod.statuses.collector")
private val POD_STATUSES_UPDATING_JOB = Key.create<Job>("kubernetes.pod.statuses.updating.job")
/**
 * 10 seconds between two refreshes of the pod statuses.
 */
private const val POD_STATUSES_REFRESH_MILLIS = 10_000L

/**
 * The port forwarding button on container and service ports.
 */
internal class KubernetesPortForwardingInlayProvider : KubernetesYamlInlayProviderBase() {
  override val providerId = "kubernetes.port.forwarding"
  override val providerDisplayName = KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name")

  override fun getYamlCollector(file: PsiFile, editor: Editor, sink: InlayHintsSink) = ContainerPortInlayCollector()
}

/**
 * The status pills of pods and jobs and the pod counts of deployments.
 */
internal class KubernetesPodStatusesInlayProvider : KubernetesYamlInlayProviderBase() {
  override val providerId = "kubernetes.pod.statuses"
  override val providerDisplayName = KubernetesBundle.message("KubernetesResourceStatusInlayProvider.provider.name")

  // The collector keeps the cluster's answers from one pass to the next, so each editor keeps one
  // collector; a fresh one would start over on every pass and never show a result.
  override fun getYamlCollector(file: PsiFile, editor: Editor, sink: InlayHintsSink): PodStatusesInlayCollector {
    val collector = editor.getUserData(POD_STATUSES_COLLECTOR)
                    ?: PodStatusesInlayCollector(file.project).also { editor.putUserData(POD_STATUSES_COLLECTOR, it) }
    // While the editor is open, the statuses are asked from the cluster again now and then; the last
    // answers stay visible until the new ones arrive.
    startUpdatingJob(file.project, editor, POD_STATUSES_UPDATING_JOB) {
      // Loops until the job is cancelled; delay is where the cancellation takes effect.
      while (true) {
        delay(POD_STATUSES_REFRESH_MILLIS)
        // The caches are cleared before the restart, so the next pass asks the cluster anew.
        collector.clearCaches()
        refreshInlayHintsForFile(file.project, file, "KubernetesPodStatusesInlayProvider.refresh")
      }
    }
    return collector
  }
}
