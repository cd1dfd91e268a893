package com.intellij.kubernetes.api.settings

import com.intellij.kubernetes.get
import com.intellij.kubernetes.getKeyValueByKeyIgnoreSpaces
import com.intellij.kubernetes.getTopLevelMapping
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLScalar

object KubeConfig {
  /** A kubeconfig: kind Config with clusters or contexts, or apiVersion v1 with both and no kind. */
  fun isKubeConfig(file: YAMLFile): Boolean {
    // Only the first document is checked.
    val mapping = file.documents.firstOrNull()?.getTopLevelMapping() ?: return false
    fun has(key: String) = mapping.getKeyValueByKeyIgnoreSpaces(key) != null
    fun text(key: String) = (mapping[key] as? YAMLScalar)?.textValue
    // Any other kind, such as a Pod manifest, is not a kubeconfig.
    return when (text("kind")) {
      "Config" -> has("clusters") || has("contexts")
      null -> text("apiVersion") == "v1" && has("clusters") && has("contexts")
      else -> false
    }
  }
}
