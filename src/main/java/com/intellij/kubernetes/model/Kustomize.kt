package com.intellij.kubernetes.model

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.isKustomizationYamlName
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLMapping

/**
 * The only inline patch kind; other patches give null.
 */
enum class InlinePatchType { STRATEGIC_MERGE }

/** The type of a `patchesStrategicMerge` entry: the path of a patch file. */
object KustomizePatchStrategicMergeReferenceMarker : YamlScalarType("kustomize:patchStrategicMerge")

object KustomizeInlinePatchMixin {
  /**
   * The kind of an inline patch injected into a kustomization file: a resource mapping is a strategic-merge
   * patch. Null for a file that is not injected and for other patches.
   */
  fun getInlinePatchTypeByInjectedPsi(file: PsiFile?): InlinePatchType? {
    // Only an injected file has a VirtualFileWindow; its delegate is the host file.
    val host = (file?.getVfsFile() as? VirtualFileWindow)?.delegate ?: return null
    if (!isKustomizationYamlName(host)) return null
    val patch = (file as? YAMLFile)?.documents?.firstOrNull()?.topLevelValue
    // Only a mapping at the top of the first document is taken as a strategic-merge patch.
    return InlinePatchType.STRATEGIC_MERGE.takeIf { patch is YAMLMapping }
  }
}
