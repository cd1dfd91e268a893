/*
 * Supplies Kubernetes YAML metadata to the shared deprecated-values check, which does the actual
 * inspecting; DumbAware lets it run while indexes are being built.
 */
package com.intellij.kubernetes.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.kubernetes.k8sMetaTypeProvider
import com.intellij.openapi.project.DumbAware
import org.jetbrains.yaml.meta.impl.YamlDeprecatedValuesInspectionBase
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider

class KubernetesDeprecatedValuesInspection : YamlDeprecatedValuesInspectionBase(), DumbAware {

  override fun getMetaTypeProvider(holder: ProblemsHolder): YamlMetaTypeProvider? {
    // The provider is taken from the file being checked on each call, and may be null.
    return holder.file.k8sMetaTypeProvider
  }
}
