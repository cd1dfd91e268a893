/*
 * Builds the mapping text and lets the user edit it when allowed. It then splits the text on
 * spaces and starts forwarding through the application service, showing an error dialog when start
 * returns null.
 */
package com.intellij.kubernetes.view.ui.actions

import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.view.execution.KubernetesObjectInfo
import com.intellij.kubernetes.view.execution.KubernetesPortForwardingService
import com.intellij.openapi.ui.Messages
import io.kubernetes.client.common.KubernetesObject

/**
 * Asks for the "local:remote" port mappings of an object and forwards them.
 */
object KubernetesPortForwardingDialog {

  /** [mappings] preset the answer, else "[containerPort]:[containerPort]"; the user edits it only when [isPortEditable]. */
  fun show(apiModel: KubernetesApiModelInterface, kubernetesObject: KubernetesObject, mappings: List<String>?,
           isPortEditable: Boolean, containerPort: Int) {
    // An object without a kind, with a kind KubernetesEntity doesn't find, or without a name ends
    // the call silently.
    val entity = KubernetesEntity.findByKind(kubernetesObject.kind ?: return) ?: return
    val name = kubernetesObject.metadata?.name ?: return
    val title = KubernetesBundle.message("KubernetesPortForwardingDialog.title", "${entity.kind.lowercase()}/$name")
    // With mappings ["8080:80", "9090:90"] the text is "8080:80 9090:90"; with none and
    // containerPort 80 it is "80:80".
    val initial = mappings?.joinToString(" ") ?: "$containerPort:$containerPort"
    val answer = if (isPortEditable) {
      // Cancelling returns null, which ends the call without forwarding.
      Messages.showInputDialog(null, KubernetesBundle.message("KubernetesPortForwardingDialog.mappings"), title, null, initial, null) ?: return
    }
    else initial
    // An object without a namespace falls back to the API model's namespace.
    val objectInfo = KubernetesObjectInfo(entity, kubernetesObject.metadata?.namespace ?: apiModel.namespace, name)
    // Runs of spaces yield empty pieces, which are dropped. start blocks until kubectl listens or
    // ends.
    KubernetesPortForwardingService.getInstance().start(apiModel, objectInfo, answer.split(' ').filter(String::isNotEmpty))
    ?: Messages.showErrorDialog(KubernetesBundle.message("KubernetesPortForwardingDialog.failed"), title)
  }
}
