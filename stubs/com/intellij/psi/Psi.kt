// Stand-in for the host IDE API: PSI elements, files and manager.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiModificationTracker
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Elements form a tree with offsets into their file's text; a file's PSI is read from disk on each
 * lookup and reparsed, counting as a PSI change, only when the text differs.
 */
abstract class PsiElement {
  var parent: PsiElement? = null
    internal set
  /** In document order. */
  internal val kids = mutableListOf<PsiElement>()
  var textRange = TextRange(0, 0)
    internal set
  /** By provider class (CachedValuesManager). */
  internal val cache = ConcurrentHashMap<Class<*>, Any>()

  val textOffset get() = textRange.startOffset
  open val text get() = containingFile.text.substring(textRange.startOffset, textRange.endOffset)
  open val containingFile: PsiFile get() = parent!!.containingFile
  open val manager get() = containingFile.manager
  val project get() = manager.project
}

abstract class PsiFileSystemItem : PsiElement()

open class PsiFile(val virtualFile: VirtualFile?, override val manager: PsiManager, val language: Language, override val text: String) :
  PsiFileSystemItem() {
  init { textRange = TextRange(0, text.length) }

  override val containingFile get() = this
  val originalFile get() = this
  val name get() = virtualFile?.name.orEmpty()
  /** Its one language's PSI: itself. */
  val viewProvider get() = this
  fun getPsi(language: Language) = takeIf { it.language == language }
}

class PsiComment(type: IElementType) : LeafPsiElement(type)

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

abstract class PsiReferenceBase<T : PsiElement>(override val element: T) : PsiReference

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

class PsiManager(val project: Project) {
  val modificationTracker = PsiModificationTracker()
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  /** Of the text on disk, parsed again (a PSI change) when it changed; null when not YAML. */
  fun findFile(file: VirtualFile): PsiFile? {
    // Files that are not YAML give null here, unlike the platform, which returns a PSI file for
    // any type.
    if ((file.fileType as? LanguageFileType)?.language !is YAMLLanguage) return null
    val text = runCatching { Files.readString(file.nioPath).replace("\r\n", "\n") }.getOrNull() ?: return null
    return files.compute(file) { _, old ->
      if (old?.text == text) old else YAMLFile(file, this, text).also { if (old != null) modificationTracker.count++ }
    }
  }

  companion object {
    fun getInstance(project: Project): PsiManager = project.service()
  }
}
