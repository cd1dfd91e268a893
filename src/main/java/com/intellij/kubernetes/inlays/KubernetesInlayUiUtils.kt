/*
 * Builds Kubernetes YAML inlay buttons, decides where they go in the document, and shows their
 * popups and balloons. A line-aware button is built twice, once with the normal button theme and
 * once with the INVISIBLE_INLAY_BUTTON keys, and LineHoverAwarePresentation swaps the two by line
 * hover. Each button reads the shared inlaysIconsOnly setting only when it is built. The
 * icons-only toggle in the standard popup writes that setting and restarts the hints pass so the
 * buttons are rebuilt. Placement checks folding and line position before wrapping the presentation
 * with right-click handling and handing it to the sink.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.daemon.impl.InlayHintsPassFactoryInternal
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.InlayPresentationFactory.HoverListener
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.codeInsight.hints.presentation.ChangeOnHoverPresentation
import com.intellij.codeInsight.hints.presentation.InlayButtonPresentationFactory
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.config.KubernetesIdeSettings
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.LightweightHint
import com.intellij.util.ui.JBUI

import java.awt.Point
import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JComponent

import org.jetbrains.annotations.Nls

/**
 * Used only for debug-level placement diagnostics in addInlineInlayWithMappingPlacement.
 */
private val LOG = Logger.getInstance(KubernetesYamlInlayProviderBase::class.java)

private fun addRightClickSupport(
  factory: PresentationFactory,
  content: InlayPresentation,
  onRightClick: (MouseEvent, Point) -> Unit
): InlayPresentation {
  // Presses with the right button (BUTTON3) go to onRightClick; every other press falls through to
  // the wrapped content.
  val delegate = object : StaticDelegatePresentation(content) {
    override fun mousePressed(event: MouseEvent, translated: Point) {
      if (event.button == MouseEvent.BUTTON3) {
        onRightClick(event, translated)
      } else {
        super.mousePressed(event, translated)
      }
    }
  }
  // The handler forwards any non-left-button press to the delegate, which is how a right click
  // reaches onRightClick through this wrapper.
  return factory.referenceOnHover(delegate) { event, translated ->
    if (event.button != MouseEvent.BUTTON1) {
      delegate.mousePressed(event, translated)
    }
  }
}

private fun createAndShowPopup(
  editor: Editor, project: Project?,
  actionGroup: DefaultActionGroup,
  e: MouseEvent
) {
  // Actions in the group read the editor and project from this context; project may be null.
  val context = SimpleDataContext.builder()
    .add(CommonDataKeys.EDITOR, editor)
    .add(CommonDataKeys.PROJECT, project)
    .build()
  val popup: ListPopup = JBPopupFactory.getInstance().createActionGroupPopup(
    null, actionGroup, context, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
  // Opens at the mouse's screen location, relative to the editor content component.
  popup.showInScreenCoordinates(editor.contentComponent, e.locationOnScreen)
}

/**
 * The toggle reads and writes the setting directly on each call, so it never holds its own copy of
 * the selection state.
 */
private fun iconsOnlyToggleAction(editor: Editor, restartReasonId: String): ToggleAction = object : ToggleAction(
  KubernetesBundle.message("KubernetesInlays.IconsOnlyAction.text")
), DumbAware {
  override fun isSelected(e: AnActionEvent): Boolean =
    KubernetesIdeSettings.getInstance().state.inlaysIconsOnly

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    KubernetesIdeSettings.getInstance().state.inlaysIconsOnly = state
    KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(e.project, "toggle-inlays-icons-only")
    // Changing the setting alone leaves existing inlays unchanged, because buildInlayButton reads
    // it only at build time. The restart rebuilds them. When the editor has no project, no restart
    // happens.
    editor.project?.let {
      InlayHintsPassFactoryInternal.restartDaemonUpdatingHints(it, restartReasonId)
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread =
    super.getActionUpdateThread()
}

/**
 * A caller-supplied icon, text, tooltip and click handler form the visible button, and the
 * invisible variant uses offLineIcon. Both variants are built from the same text.
 */
fun buildLineAwareInlayButton(
  editor: Editor,
  linePointer: RangeMarker,
  icon: Icon,
  text: String?,
  tooltip: String? = null,
  onClick: ((MouseEvent, Point) -> Unit)? = null,
  offLineIcon: Icon,
  onHoverListener: HoverListener
): InlayPresentation {
  val factory = PresentationFactory(editor)

  // button in the default theme
  val defaultButtonFactory = InlayButtonPresentationFactory(editor, factory)
  val visibleButtonCore = buildInlayButton(editor, defaultButtonFactory, icon, text, onClick)
  // Whitespace-only tooltips are filtered here, because withMovingTooltip itself checks only for
  // an empty string.
  val visibleButton = if (tooltip?.isNotBlank() == true) {
    withMovingTooltip(editor, tooltip, visibleButtonCore)
  } else {
    visibleButtonCore
  }

  // same button in a different theme = invisible
  val invisibleButtonFactory = InlayButtonPresentationFactory(editor,
    factory,
    KubernetesInlayKeys.INVISIBLE_INLAY_BUTTON,
    KubernetesInlayKeys.INVISIBLE_INLAY_BUTTON,
    KubernetesInlayKeys.INVISIBLE_INLAY_BUTTON)
  // This variant gets no onClick and no tooltip, so nothing is wired to clicks while it is the one
  // shown.
  val invisibleButton = buildInlayButton(editor, invisibleButtonFactory, offLineIcon, text)

  // swap button versions based on hover on the line
  val combined = LineHoverAwarePresentation(editor, linePointer, visibleButton, invisibleButton)
  // The caller's listener receives hover events for the combined presentation, whichever variant
  // is showing.
  return factory.onHover(combined, onHoverListener)
}

private fun withMovingTooltip(
  editor: Editor,
  @NlsSafe tooltip: String,
  base: InlayPresentation
): InlayPresentation {
  if (tooltip.isEmpty()) {
    return base
  }

  val factory = PresentationFactory(editor)
  val session = MovingTooltipSession(tooltip)
  // The session is told about a click before the click reaches the wrapped presentation.
  val clickableWrapper = object : StaticDelegatePresentation(base) {
    override fun mouseClicked(event: MouseEvent, translated: Point) {
      session.onMouseClicked()
      super.mouseClicked(event, translated)
    }
  }

  // Hover movement and hover end are forwarded to the same session that tracks clicks.
  return factory.onHover(clickableWrapper, object : HoverListener {
    override fun onHover(event: MouseEvent, translated: Point) {
      session.onHover(event)
    }

    override fun onHoverFinished() {
      session.onHoverFinished()
    }
  })
}

private fun buildInlayButton(
  editor: Editor,
  buttonFactory: InlayButtonPresentationFactory,
  icon: Icon,
  text: String?,
  onClick: ((MouseEvent, Point) -> Unit)? = null
): InlayPresentation {
  val factory = PresentationFactory(editor)

  val iconsOnly = KubernetesIdeSettings.getInstance().state.inlaysIconsOnly

  // Icons-only wins over text, and null or blank text also gives an icon-only button. For example,
  // text "Apply" with the setting off gives icon and text, while text "  " gives only the icon.
  val buttonFactoryCall =
    if (iconsOnly) {
      buttonFactory.icon(icon)
    } else if (!text.isNullOrBlank()) {
      buttonFactory.iconAndText(icon, text)
    } else {
      buttonFactory.icon(icon)
    }

  val base = buttonFactoryCall.build(0)
  val hovered = buttonFactoryCall.buildHovered()
  // Only the hovered variant handles clicks, and only the left button, so the click handler fires
  // while the button is hovered.
  val clickable = if (onClick != null) factory.onClick(
    hovered,
    MouseButton.Left) { event, point ->
    onClick(event, point)
  } else hovered

  // Shows base normally and switches to the clickable hovered variant while the mouse is over it.
  return ChangeOnHoverPresentation(base) { clickable }
}

fun seqWithSpaces(editor: Editor, vararg items: InlayPresentation): InlayPresentation {
  val factory = PresentationFactory(editor)
  // An empty call still returns a presentation, so callers never get null.
  if (items.isEmpty()) {
    return factory.smallText("")
  }
  // Folds left to right with a small space between neighbours. For items a, b, c the result is
  // seq(seq(a, " ", b), " ", c).
  return items.reduce { acc, item ->
    factory.seq(acc, factory.smallText(" "), item)
  }
}

internal fun showStandardInlayPopup(
  editor: Editor,
  providerKey: SettingsKey<*>,
  @Nls providerDisplayName: String,
  event: MouseEvent,
  substituteActions: List<AnAction> = emptyList()
) {
  val popupActions = InlayHintsUtils.getDefaultInlayHintsProviderPopupActions(providerKey) { providerDisplayName }
  // The restart reason id is derived from the provider display name.
  val toggleIconsOnly = iconsOnlyToggleAction(editor, "$providerDisplayName.iconsOnlySettingToggled")

  val group = DefaultActionGroup()
  // Substitute actions replace the provider's default actions entirely rather than being added to
  // them.
  if (substituteActions.isNotEmpty()) {
    group.addAll(substituteActions)
  } else {
    group.addAll(popupActions)
  }
  // The icons-only toggle always comes last, after a separator, whichever action set is used.
  group.addSeparator()
  group.add(toggleIconsOnly)

  createAndShowPopup(editor, editor.project, group, event)
}

internal fun showBalloonPopup(editor: Editor, e: MouseEvent, label: JComponent, fadeoutMs: Int) {
  label.border = JBUI.Borders.empty(6, 6, 5, 6)
  val hint = LightweightHint(label)

  // pointing tool tip to where the mouse entered,
  // by default tool tip would point to the beginning of the inlay whole phrase
  val component = editor.contentComponent
  val pointOnScreen = component.locationOnScreen
  // Converts the mouse's screen position into coordinates relative to the editor content
  // component.
  val pointOnEditor = Point(e.xOnScreen - pointOnScreen.x, e.yOnScreen - pointOnScreen.y)
  val point = HintManagerImpl.getHintPosition(hint, editor, editor.xyToVisualPosition(pointOnEditor), HintManager.ABOVE)
  // getHintPosition supplies the vertical placement above the point. x is then set to the mouse's
  // horizontal screen offset from the top-level window, so the balloon points at the mouse.
  point.x = e.xOnScreen - component.topLevelAncestor.locationOnScreen.x

  HintManagerImpl.getInstanceImpl().showEditorHint(
    hint, editor, point,
    HintManager.HIDE_BY_TEXT_CHANGE or HintManager.HIDE_BY_SCROLLING or HintManager.UPDATE_BY_SCROLLING,
    fadeoutMs, false,
    HintManagerImpl.createHintHint(editor, point, hint, HintManager.ABOVE).setContentActive(false).setShowImmediately(true))
}

fun addInlineInlayWithMappingPlacement(
  editor: Editor,
  sink: InlayHintsSink,
  valueEndOffset: Int,
  mappingEndOffset: Int?,
  presentation: InlayPresentation,
  onRightClick: (MouseEvent, Point) -> Unit
) {
  val document = editor.document
  val valueLine = document.getLineNumber(valueEndOffset)
  // Without a mapping end, the value end is used for both checks.
  val mappingEnd = mappingEndOffset ?: valueEndOffset
  // Taking mappingEnd - 1 means an end offset just past a line break still counts as the previous
  // line.
  val mappingEndLine = document.getLineNumber(mappingEnd - 1)
  val inlineOnSameLine = mappingEndLine == valueLine
  val insertionOffset = if (inlineOnSameLine) mappingEnd else valueEndOffset
  val placeAtTheEndOfLine = !inlineOnSameLine
  // The offset is treated as folded if it or the character before it is collapsed. The
  // insertionOffset > 0 check keeps the lookup from going below zero.
  val collapsed = editor.foldingModel.isOffsetCollapsed(insertionOffset) ||
    (insertionOffset > 0 && editor.foldingModel.isOffsetCollapsed(insertionOffset - 1))
  if (collapsed) {
    LOG.debug(
      "K8S_INLAY_DIAG inlay placement skipped: reason=collapsed insertionOffset=$insertionOffset " +
        "valueEndOffset=$valueEndOffset mappingEndOffset=$mappingEndOffset valueLine=$valueLine " +
        "mappingEndLine=$mappingEndLine inlineOnSameLine=$inlineOnSameLine"
    )
    return
  }
  // Inline placement gets a one-character space placeholder so the inlay does not touch the text.
  // End-of-line placement needs none.
  val presentationWithGap = if (inlineOnSameLine) {
    val factory = PresentationFactory(editor)
    factory.seq(
      factory.textSpacePlaceholder(1, true),
      presentation
    )
  } else {
    presentation
  }
  val rightClickPresentation = addRightClickSupport(PresentationFactory(editor), presentationWithGap, onRightClick)
  // The true argument binds the inlay to the preceding text at insertionOffset.
  sink.addInlineElement(
    insertionOffset,
    true,
    rightClickPresentation,
    placeAtTheEndOfLine
  )
  LOG.debug(
    "K8S_INLAY_DIAG inlay placement added: insertionOffset=$insertionOffset " +
      "valueEndOffset=$valueEndOffset mappingEndOffset=$mappingEndOffset valueLine=$valueLine " +
      "mappingEndLine=$mappingEndLine placeAtEndOfLine=$placeAtTheEndOfLine"
  )
}
