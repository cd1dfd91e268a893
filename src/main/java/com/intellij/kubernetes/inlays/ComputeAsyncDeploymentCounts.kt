package com.intellij.kubernetes.inlays

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.inlays.PodStatusesInlayCollector.DeploymentStatus
import io.kubernetes.client.openapi.models.V1Deployment

/**
 * Delegates to computeDeploymentCounts with the same arguments and returns its status unchanged.
 */
private suspend fun PodStatusesInlayCollector.computeAsyncDeploymentCounts(apiModel: KubernetesApiModelInterface, deployment: V1Deployment): DeploymentStatus {
    return computeDeploymentCounts(apiModel, deployment)
}
