/*
 * Lets the user pick the current kubeconfig context. reset fills the combo box with the names of
 * the existing contexts and selects the current one, isModified compares the selection with that
 * context, and apply hands the selection to the API provider. The provider is looked up again on
 * each access rather than kept.
 */
package com.intellij.kubernetes.settings

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent

/**
 * The cluster page: the kubeconfig contexts, of which apply makes the chosen one current.
 */
class KubernetesClusterConfigurable(private val project: Project) : Configurable {
  private val contexts = JComboBox<String>()
  private val apiProvider get() = KubernetesApiProvider.getInstance(project)

  /**
   * Takes the context of the first API model marked as the current cluster, or null when no model
   * is, so an empty selection then counts as unmodified.
   */
  private fun currentContext(): String? = apiProvider.apiModels.firstOrNull { it.isSelectedAsCurrentCluster }?.currentContext

  override fun getDisplayName(): String = message("KubernetesSettings.cluster.displayName")

  override fun createComponent(): JComponent = panel {
    row {
      label(message("KubernetesSettings.cluster.currentContext"))
      cell(contexts)
    }
  }

  override fun isModified(): Boolean = contexts.selectedItem != currentContext()

  override fun apply() {
    apiProvider.setCurrentContext(contexts.selectedItem as String?)
  }

  override fun reset() {
    // Replacing the model drops the old selection, so the current context is selected only after
    // it.
    contexts.model = DefaultComboBoxModel(apiProvider.existingContexts.map { it.name }.toTypedArray())
    contexts.selectedItem = currentContext()
  }
}
