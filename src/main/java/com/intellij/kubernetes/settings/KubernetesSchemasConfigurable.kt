/*
 * Hosts the schemas settings panel and passes isModified, apply and reset on to it.
 * createComponent makes the panel with a fresh disposable. disposeUIResources disposes that
 * disposable and drops both, so afterwards the page reports unmodified, and apply and reset do
 * nothing until the component is made again.
 */
package com.intellij.kubernetes.settings

import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.settings.subpanels.KubernetesSchemasSettingsPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/**
 * The schemas page: where the API and CRD specs come from.
 */
class KubernetesSchemasConfigurable(private val project: Project) : Configurable {
  private var disposable: Disposable? = null
  private var panel: KubernetesSchemasSettingsPanel? = null

  override fun getDisplayName(): String = message("KubernetesSettings.schemas.displayName")

  override fun createComponent(): JComponent =
    KubernetesSchemasSettingsPanel(project, Disposer.newDisposable().also { disposable = it }).also { panel = it }

  override fun isModified(): Boolean = panel?.isModified() == true

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    disposable?.let(Disposer::dispose)
    disposable = null
    panel = null
  }
}
