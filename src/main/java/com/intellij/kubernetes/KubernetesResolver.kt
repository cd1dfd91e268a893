/*
 * Finds the YAML scalars in kustomization files that name a given file, and wraps each one as a
 * reference that resolves to that file. The search walks every regular file on disk under the
 * project's base path and keeps those the kustomization check accepts. It then resolves each
 * listed path against its kustomization's folder, normalizes it and compares it with the target's
 * path.
 */
package com.intellij.kubernetes

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Stream
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence

@Service(Service.Level.PROJECT)
class KubernetesResolver(private val project: Project) {

  /**
   * References to [file] from the `patchesStrategicMerge` entries of the kustomization files under the
   * project's base folder; an entry is a path relative to its kustomization file.
   */
  fun findKustomizeStrategicMergePatchReferences(file: PsiFile): Stream<PsiReference> {
    // Both sides are normalized before comparison. An entry "./patches/../patch.yaml" therefore
    // resolves to dir/patch.yaml and matches the file "patch.yaml" beside the kustomization.
    val target = file.getVfsFile()?.toNioPathOrNull()?.normalize() ?: return Stream.empty()
    val baseDir = project.basePath?.let { Path.of(it) } ?: return Stream.empty()
    val psiManager = PsiManager.getInstance(project)
    // The walk runs on every call, covers the whole tree and is closed by use. Paths without a
    // virtual file are dropped.
    val kustomizations = Files.walk(baseDir).use { paths ->
      paths.filter { Files.isRegularFile(it) }.toList().mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }
    }.filter { isKustomizationVirtualFile(it) }
    return kustomizations.stream().flatMap { kustomization ->
      val dir = kustomization.toNioPathOrNull()?.parent ?: return@flatMap Stream.empty()
      (psiManager.findFile(kustomization) as? YAMLFile)?.documents.orEmpty()
        .flatMap { (it.getTopLevelMapping()?.get("patchesStrategicMerge") as? YAMLSequence)?.items.orEmpty() }
        .mapNotNull { it.value as? YAMLScalar }
        .filter { dir.resolve(it.textValue.trim()).normalize() == target }
        .map<YAMLScalar, PsiReference> { PatchReference(it, file) }
        .stream()
    }
  }

  /**
   * Resolves to the patch file without reading the scalar again, because the match was checked
   * when the reference was built.
   */
  private class PatchReference(element: YAMLScalar, private val patch: PsiFile) : PsiReferenceBase<YAMLScalar>(element) {
    override fun resolve(): PsiElement = patch
  }
}
