package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hints.InlayPresentationFactory.HoverListener
import com.intellij.codeInsight.hints.presentation.ChangeOnHoverPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JLabel

/**
 * These names are the keys of the color scheme entries, so renaming one changes which entry the
 * inlay reads.
 */
internal object KubernetesInlayKeys {
  val INVISIBLE_INLAY_BUTTON: TextAttributesKey = TextAttributesKey.createTextAttributesKey("KUBERNETES_INVISIBLE_INLAY_BUTTON")
  val SUCCESS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("KUBERNETES_INLAY_SUCCESS")
  val ERROR: TextAttributesKey = TextAttributesKey.createTextAttributesKey("KUBERNETES_INLAY_ERROR")
  val OTHER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("KUBERNETES_INLAY_OTHER")
}

/**
 * Shows [visible] while the mouse is on the line of [linePointer] and [invisible] otherwise. The
 * inlay sits at the end of that line, so the mouse over the inlay is on the line; once the line is
 * gone the button stays invisible.
 */
internal class LineHoverAwarePresentation(
  @Suppress("UNUSED_PARAMETER") editor: Editor,
  linePointer: RangeMarker,
  visible: InlayPresentation,
  invisible: InlayPresentation
) : StaticDelegatePresentation(ChangeOnHoverPresentation(invisible) { if (linePointer.isValid) visible else invisible })

/**
 * A tooltip that lives for one hover: shown when the hover starts, hidden by a click and when the
 * hover ends.
 */
internal class MovingTooltipSession(private val text: String) {
  private var shown = false

  fun onHover(event: MouseEvent) {
    // Hover events repeat while the mouse moves over the inlay; only the first one of a hover
    // shows the hint.
    if (shown) return
    shown = true
    // The hint is placed at the mouse position and is also hidden by scrolling.
    HintManager.getInstance().showHint(JLabel(text), RelativePoint(event.component, event.point), HintManager.HIDE_BY_SCROLLING, 0)
  }

  // This hides every hint, not only this tooltip. Shown stays true, so further moves within the
  // same hover do not show it again.
  fun onMouseClicked() = HintManager.getInstance().hideAllHints()

  fun onHoverFinished() {
    if (shown) HintManager.getInstance().hideAllHints()
    // Reset here so the next hover shows the tooltip again.
    shown = false
  }
}

/**
 * Logs [eventId] once for each hover over an inlay.
 */
internal class KubernetesInlayHoverUsageReporter(private val project: Project?, private val eventId: String) : HoverListener {
  /**
   * True from the first event of a hover until it ends, so moves within one hover log nothing
   * more.
   */
  private var hovered = false

  override fun onHover(event: MouseEvent, translated: Point) {
    if (!hovered) KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, eventId)
    hovered = true
  }

  override fun onHoverFinished() {
    hovered = false
  }
}
