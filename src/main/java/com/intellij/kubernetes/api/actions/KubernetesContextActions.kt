/*
 * Two actions over the project's API provider. One opens a speed-search popup of every known
 * context and makes the chosen one current. The other asks for a file and adds its contexts. Both
 * do nothing without a project.
 */
package com.intellij.kubernetes.api.actions

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.toNioPathOrNull

/**
 * Lets the user pick one of the known contexts as the project's current cluster.
 */
class SetCurrentContextAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val provider = KubernetesApiProvider.getInstance(e.project ?: return)
    // Each item captures its own context name and passes it to setCurrentContext. The list is read
    // when the popup opens, so contexts added later appear the next time.
    val group = DefaultActionGroup(provider.existingContexts.map { context ->
      DumbAwareAction.create(context.name) { _: AnActionEvent -> provider.setCurrentContext(context.name) }
    })
    JBPopupFactory.getInstance()
      .createActionGroupPopup(KubernetesBundle.message("action.Kubernetes.SetCurrentContext.popup.title"), group, e.dataContext,
                              JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
      .showInBestPositionFor(e.dataContext)
  }
}

/**
 * Adds the contexts of a kubeconfig file the user chooses.
 */
class AddContextsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor(), project, null) ?: return
    // Only files with a local path are read, and the provider skips context names it already
    // holds.
    file.toNioPathOrNull()?.let { KubernetesApiProvider.getInstance(project).addContexts(it) }
  }
}
