// Stand-in for the host IDE's inlay hints API: providers, collectors, the sink and fixed text metrics.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
  val key: SettingsKey<T>
  val name: String
  val previewText: String?
  val isVisibleInSettings: Boolean
  fun createSettings(): T
  fun isLanguageSupported(language: Language) = true
  fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
  fun createConfigurable(settings: T): ImmediateConfigurable
}

interface InlayHintsCollector {
  /** False stops the walk over the file's elements. */
  fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

interface InlayHintsSink {
  fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)
}

class NoSettings
class SettingsKey<T>(id: String)
interface ChangeListener
interface ImmediateConfigurable {
  fun createComponent(listener: ChangeListener): JComponent
}

interface InlayPresentationFactory {
  interface HoverListener {
    fun onHover(event: MouseEvent, translated: Point)
    fun onHoverFinished()
  }
}

class InlayTextMetrics(val fontHeight: Int, val fontBaseline: Int)
class InlayTextMetricsStorage {
  /**
   * A fixed 14 px height and 11 px baseline, whatever the font or the small flag, where the IDE
   * measures the editor font.
   */
  fun getFontMetrics(small: Boolean) = InlayTextMetrics(14, 11)
}

object InlayHintsUtils {
  /** Names of the providers switched off in this session; the host skips them. */
  val disabledProviders: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

  fun getTextMetricStorage(editor: Editor) = InlayTextMetricsStorage()

  fun getDefaultInlayHintsProviderPopupActions(key: SettingsKey<*>, name: () -> String): List<AnAction> =
    listOf(DumbAwareAction.create("Disable '${name()}' hints") { disabledProviders += name() })
}
