package com.intellij.kubernetes.view.nodes.workloads

import io.kubernetes.client.openapi.models.V1Pod

/**
 * A pod as the Services view lists it.
 */
class KubernetesPodServiceViewContributorDescriptor(val resource: V1Pod) {
  /**
   * A pod without a namespace shows as "default/<name>"; a missing name prints as "null".
   */
  val presentableName: String
    get() = "${resource.metadata?.namespace ?: "default"}/${resource.metadata?.name}"
}
