/*
 * Lists the kinds that getResource can fetch. Each entry pairs the kind name written in YAML with
 * its REST group, version and collection, and with the client-java class its items are parsed
 * into. findByKind maps a document's kind to an entry.
 */
package com.intellij.kubernetes.api

import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Job
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import io.kubernetes.client.openapi.models.V1Secret
import io.kubernetes.client.openapi.models.V1Service

/**
 * The kinds the plug-in reads from a cluster: [group] "" is the core API, [plural] names the REST collection.
 */
enum class KubernetesEntity(
  val kind: String,
  val group: String,
  val version: String,
  val plural: String,
  val modelClass: Class<out KubernetesObject>
) {
  Pod("Pod", "", "v1", "pods", V1Pod::class.java),
  Service("Service", "", "v1", "services", V1Service::class.java),
  Secret("Secret", "", "v1", "secrets", V1Secret::class.java),
  Deployment("Deployment", "apps", "v1", "deployments", V1Deployment::class.java),
  ReplicaSet("ReplicaSet", "apps", "v1", "replicasets", V1ReplicaSet::class.java),
  Job("Job", "batch", "v1", "jobs", V1Job::class.java),
  /**
   * This group places the path at "/apis/apiextensions.k8s.io/v1/customresourcedefinitions".
   */
  CustomResourceDefinition("CustomResourceDefinition", "apiextensions.k8s.io", "v1", "customresourcedefinitions",
                           V1CustomResourceDefinition::class.java);

  companion object {
    /**
     * Matching is exact and case-sensitive, and unknown kinds such as DaemonSet give null.
     */
    fun findByKind(kind: String): KubernetesEntity? = entries.firstOrNull { it.kind == kind }
  }
}
