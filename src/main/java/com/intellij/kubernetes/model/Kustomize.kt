package com.intellij.kubernetes.model

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.isKustomizationYamlName
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLSequence

enum class InlinePatchType { STRATEGIC_MERGE, JSON6902 }

/** The type of a `patchesStrategicMerge` entry: the path of a patch file. */
object KustomizePatchStrategicMergeReferenceMarker : YamlScalarType("kustomize:patchStrategicMerge")

object KustomizeInlinePatchMixin {
  /**
   * The kind of an inline patch injected into a kustomization file, as kustomize tells them apart: a resource
   * mapping is a strategic-merge patch, a list of operations a JSON 6902 one. Null for a file that is not injected.
   */
  fun getInlinePatchTypeByInjectedPsi(file: PsiFile?): InlinePatchType? {
    val host = (file?.getVfsFile() as? VirtualFileWindow)?.delegate ?: return null
    if (!isKustomizationYamlName(host)) return null
    return when ((file as? YAMLFile)?.documents?.firstOrNull()?.topLevelValue) {
      is YAMLMapping -> InlinePatchType.STRATEGIC_MERGE
      is YAMLSequence -> InlinePatchType.JSON6902
      else -> null
    }
  }
}
