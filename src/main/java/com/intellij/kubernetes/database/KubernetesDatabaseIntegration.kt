package com.intellij.kubernetes.database

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Creates a data source for a forwarded database port; a database plug-in implements it.
 */
interface KubernetesDatabaseIntegration {
  /**
   * The config's credentials may be null when they could not be read.
   */
  fun createDatabaseDataSource(project: Project, config: KubernetesPortForwardingDataSourceConfig)

  companion object {
    // Implementations register under this extension point ID.
    @JvmField
    val EP_NAME: ExtensionPointName<KubernetesDatabaseIntegration> = ExtensionPointName("com.intellij.kubernetes.databaseIntegration")
  }
}
