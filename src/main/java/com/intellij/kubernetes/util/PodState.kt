package com.intellij.kubernetes.util

import io.kubernetes.client.openapi.models.V1Pod

enum class PodPhase { PENDING, RUNNING, SUCCEEDED, FAILED, UNKNOWN }

/**
 * What is wrong with a pod, by the reason Kubernetes gives; OK when nothing is.
 */
enum class PodStatus(val label: String) {
  OK("OK"),
  CRASH_LOOP_BACK_OFF("CrashLoopBackOff"),
  IMAGE_PULL_BACK_OFF("ImagePullBackOff"),
  ERR_IMAGE_PULL("ErrImagePull"),
  INVALID_IMAGE_NAME("InvalidImageName"),
  OOM_KILLED("OOMKilled"),
  ERROR("Error"),
  CONTAINER_CANNOT_RUN("ContainerCannotRun"),
  CREATE_CONTAINER_CONFIG_ERROR("CreateContainerConfigError"),
  CREATE_CONTAINER_ERROR("CreateContainerError"),
  RUN_CONTAINER_ERROR("RunContainerError"),
  EVICTED("Evicted"),
  UNSCHEDULABLE("Unschedulable")
}

data class PodState(val podPhase: PodPhase, val podStatus: PodStatus)

/**
 * The pod's phase, and the first failure among the pod's reason, its (init) containers' waiting
 * and terminated reasons and the reasons of its false conditions; Error for a failed pod without one.
 */
fun V1Pod.detectPodState(): PodState {
  /**
   * Init containers come first, so a failure of theirs is the one reported.
   */
  val containers = status?.initContainerStatuses.orEmpty() + status?.containerStatuses.orEmpty()
  /**
   * The list order sets the priority: the pod's own reason, then the container reasons, then false
   * conditions.
   */
  val reasons = listOfNotNull(status?.reason) +
                containers.flatMap { listOfNotNull(it.state?.waiting?.reason, it.state?.terminated?.reason) } +
                status?.conditions.orEmpty().filter { it.status == "False" }.mapNotNull { it.reason }
  /**
   * Reasons that are no failure label, such as "Completed", are skipped, and OK never matches.
   * ["Completed", "CrashLoopBackOff"] gives CRASH_LOOP_BACK_OFF.
   */
  val podStatus = reasons.firstNotNullOfOrNull { reason -> PodStatus.entries.firstOrNull { it != PodStatus.OK && it.label == reason } }
  /**
   * The phase is matched ignoring case: "Running" gives RUNNING; a missing or unknown phase gives
   * UNKNOWN.
   */
  val podPhase = PodPhase.entries.firstOrNull { it.name.equals(status?.phase, ignoreCase = true) } ?: PodPhase.UNKNOWN
  return PodState(podPhase, podStatus ?: if (podPhase == PodPhase.FAILED) PodStatus.ERROR else PodStatus.OK)
}
