package com.intellij.kubernetes.inlays

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.inlays.PodStatusesInlayCollector.KubeStatus
import com.intellij.kubernetes.inlays.PodStatusesInlayCollector.StatusKey

/**
 * Only "Pod" and "Job" kinds have a status; any other kind yields null, so callers show nothing
 * for it.
 */
private suspend fun PodStatusesInlayCollector.computeAsyncStatus(kind: String, apiModel: KubernetesApiModelInterface, key: StatusKey): KubeStatus? {
    return when (kind) {
        "Pod" -> computePodStatus(apiModel, key.name, key.namespace)
        "Job" -> computeJobStatus(apiModel, key.name, key.namespace)
        else -> null
    }
}
