package com.intellij.kubernetes.config

import com.intellij.kubernetes.ui.SpecSourceTableItem
import com.intellij.openapi.project.Project

/** A CRD or OpenAPI spec source: a local path or a URL. */
data class SpecSource(val pathOrUrl: String?)

/** The project's configured spec sources as rows of the schemas settings table, in their order. */
fun Project.readEffectiveSpecSources(): List<SpecSourceTableItem> =
  KubernetesProjectSettings.getInstance(this).state.crdDefinitionSetInConfigFiles.map { SpecSourceTableItem(SpecSource(it)) }

/** Stores the rows' non-blank paths and URLs, each once, where the spec manager reads them. */
fun Project.updateSpecSources(items: List<SpecSourceTableItem>) {
  // A linked set keeps table order and keeps a repeated path once; null and blank rows are left
  // out.
  KubernetesProjectSettings.getInstance(this).state.crdDefinitionSetInConfigFiles =
    items.mapNotNullTo(linkedSetOf()) { it.specSource.pathOrUrl?.takeIf(String::isNotBlank) }
}
