// Stand-in for the host IDE API: PSI walks, cached values, PSI modification count.
package com.intellij.psi.util

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement

/**
 * Cached values live on the element per provider class and are recomputed once any
 * ModificationTracker dependency's count changes; other dependencies are ignored here, and the PSI
 * tracker ignores the language.
 */
object PsiTreeUtil {
  /** In document order, until [processor] answers false. */
  fun <T : PsiElement> processElements(element: PsiElement, type: Class<T>, processor: (T) -> Boolean): Boolean =
    (!type.isInstance(element) || processor(type.cast(element))) && element.kids.all { processElements(it, type, processor) }

  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean = true): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.filterIsInstance(type).firstOrNull()
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  /** Valid while the trackers among [dependencies] keep their counts. */
  class Result<T>(val value: T, private vararg val dependencies: Any) {
    private val counts = counts()
    private fun counts() = dependencies.map { (it as? ModificationTracker)?.getModificationCount() }
    internal val isUpToDate get() = counts() == counts

    companion object {
      fun <T> create(value: T, vararg dependencies: Any) = Result(value, *dependencies)
    }
  }
}

object CachedValuesManager {
  fun getManager(project: Project) = this

  /** Kept on [element] per class of [provider]. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T {
    val cached = element.cache[provider.javaClass] as CachedValueProvider.Result<T>?
    if (cached != null && cached.isUpToDate) return cached.value
    return provider.compute().also { element.cache[provider.javaClass] = it }.value
  }
}

class PsiModificationTracker : ModificationTracker {
  @Volatile internal var count = 0L
  override fun getModificationCount() = count
  fun forLanguage(language: Language): ModificationTracker = this
}
