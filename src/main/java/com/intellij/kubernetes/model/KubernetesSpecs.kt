package com.intellij.kubernetes.model

/**
 * The only version with an embedded spec. The tests expect an unknown version to get this spec.
 */
const val DEFAULT_K8S_VERSION = "1.33"

/** API versions with a spec under `com/intellij/kubernetes/schemas/<version>/openapi-2.0.json`. */
val EMBEDDED_SPEC_VERSIONS = listOf(DEFAULT_K8S_VERSION)

/** Name and version of each CRD under `com/intellij/kubernetes/crd/<name>/<version>/<name>.yaml`. */
val EMBEDDED_CRD_SPECS = listOf("volumesnapshotclass" to "v1")

/** Specs under `api-spec/common/` that add to the API spec what it lacks, in its definitions shape. */
val INTERNAL_SPECS = listOf("kustomization.yaml", "deprecated-values.yaml")
