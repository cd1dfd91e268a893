package com.intellij.kubernetes.settings.subpanels

import com.intellij.kubernetes.KubernetesModelProvider
import com.intellij.kubernetes.KubernetesSpecManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.LayoutManager
import javax.swing.JPanel

/**
 * A Kubernetes settings page: tells whether it differs from the stored settings, stores or reloads them.
 */
abstract class KubernetesSettingsPanel(layout: LayoutManager) : JPanel(layout) {
  /**
   * The owning Configurable calls these three methods under the same names.
   */
  abstract fun isModified(): Boolean
  abstract fun apply()
  abstract fun reset()
}

/**
 * Removes the downloaded specs and resets the Kubernetes model. Runs in the background.
 */
internal fun Project.clearSchemaCache() {
  service<KubernetesSpecManager>().cleanupExternalCrdSpecs()
  // The downloaded specs are removed before the reset, so a model built afterwards cannot read
  // them.
  service<KubernetesModelProvider>().reset()
}
