// Stand-in for the host IDE's inlay presentations: each has a width (7 a character), a text rendering (toString) and
// routes mouse events to the part under x, as its name says.
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory.HoverListener
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.InlayTextMetricsStorage
import com.intellij.host.HostConsole
import com.intellij.host.oneLine
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.Icon

interface InlayPresentation {
  val width: Int
  fun mouseClicked(event: MouseEvent, translated: Point) {}
  fun mousePressed(event: MouseEvent, translated: Point) {}
  fun mouseMoved(event: MouseEvent, translated: Point) {}
  fun mouseExited() {}
  /** The leaves with their x offsets, for the host's listing. */
  fun parts(): List<Pair<Int, InlayPresentation>> = listOf(0 to this)
}

class TextInlayPresentation(metrics: InlayTextMetricsStorage, small: Boolean, val text: String) : InlayPresentation {
  /**
   * Seven pixels a character, where the IDE measures the text with the editor's font metrics.
   */
  override val width = 7 * text.length
  override fun toString() = text
}

private class IconPresentation(val icon: Icon) : InlayPresentation {
  /**
   * Always 16 pixels wide, where the IDE uses the icon's own width.
   */
  override val width = 16
  override fun toString() = "<$icon>"
}

open class StaticDelegatePresentation(protected var presentation: InlayPresentation) : InlayPresentation {
  override val width get() = presentation.width
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, translated)
  override fun mousePressed(event: MouseEvent, translated: Point) = presentation.mousePressed(event, translated)
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, translated)
  override fun mouseExited() = presentation.mouseExited()
  override fun parts() = presentation.parts()
  override fun toString() = presentation.toString()
}

/** Shows the presentation from [hover] while the mouse is over it, [base] otherwise. */
class ChangeOnHoverPresentation(private val base: InlayPresentation, private val hover: () -> InlayPresentation) : StaticDelegatePresentation(base) {
  override fun mouseMoved(event: MouseEvent, translated: Point) {
    if (presentation === base) presentation = hover()
    super.mouseMoved(event, translated)
  }

  override fun mouseExited() {
    super.mouseExited()
    presentation = base
  }
}

private class Gap(override val width: Int) : InlayPresentation {
  override fun parts() = emptyList<Pair<Int, InlayPresentation>>()
  override fun toString() = ""
}

/**
 * Only the left and right gaps are added and top and down are ignored, unlike the IDE, which also
 * pads vertically.
 */
class InsetPresentation(p: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0) :
  StaticDelegatePresentation(SequencePresentation(listOf(Gap(left), p, Gap(right))))

class SequencePresentation(val presentations: List<InlayPresentation>) : InlayPresentation {
  private var current: InlayPresentation? = null
  override val width get() = presentations.sumOf { it.width }

  private fun route(t: Point, f: InlayPresentation.(Point) -> Unit) {
    var x = 0
    val p = presentations.firstOrNull { x += it.width; t.x < x } ?: return mouseExited()
    if (p !== current) current?.mouseExited()
    current = p
    p.f(Point(t.x - x + p.width, t.y))
  }

  override fun mouseClicked(event: MouseEvent, translated: Point) = route(translated) { mouseClicked(event, it) }
  override fun mousePressed(event: MouseEvent, translated: Point) = route(translated) { mousePressed(event, it) }
  override fun mouseMoved(event: MouseEvent, translated: Point) = route(translated) { mouseMoved(event, it) }
  override fun mouseExited() {
    current?.mouseExited()
    current = null
  }
  override fun parts(): List<Pair<Int, InlayPresentation>> {
    var x = 0
    return presentations.flatMap { p -> p.parts().map { (a, q) -> x + a to q }.also { x += p.width } }
  }
  override fun toString() = presentations.joinToString("")
}

class RoundWithBackgroundPresentation(p: InlayPresentation, arcWidth: Int, arcHeight: Int) : StaticDelegatePresentation(p) {
  override fun toString() = "($presentation)"
}

class WithAttributesPresentation(p: InlayPresentation, val key: TextAttributesKey, editor: Editor, flags: AttributesFlags = AttributesFlags()) :
  StaticDelegatePresentation(p) {
  override fun toString() = "[$key $presentation]"

  class AttributesFlags {
    fun withIsDefault(isDefault: Boolean) = this
    fun withSkipEffects(skipEffects: Boolean) = this
  }
}

/** A right click shows the [actions] in a popup. */
class MenuOnClickPresentation(p: InlayPresentation, private val project: Project, private val actions: () -> List<AnAction>) : StaticDelegatePresentation(p) {
  override fun mousePressed(event: MouseEvent, translated: Point) {
    if (event.button != MouseEvent.BUTTON3) return super.mousePressed(event, translated)
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
    JBPopupFactory.getInstance().createActionGroupPopup(null, DefaultActionGroup().apply { addAll(actions()) }, context, null, false)
      .showInScreenCoordinates(event.component, event.locationOnScreen)
  }

  override fun mouseClicked(event: MouseEvent, translated: Point) {
    if (event.button != MouseEvent.BUTTON3) super.mouseClicked(event, translated)
  }
}

enum class MouseButton { Left, Middle, Right }

class PresentationFactory(private val editor: Editor) {
  fun smallText(text: String): InlayPresentation = TextInlayPresentation(InlayHintsUtils.getTextMetricStorage(editor), true, text)
  fun textSpacePlaceholder(length: Int, isSmall: Boolean): InlayPresentation = Gap(7 * length)
  fun icon(icon: Icon): InlayPresentation = IconPresentation(icon)
  fun seq(vararg presentations: InlayPresentation): InlayPresentation = SequencePresentation(presentations.toList())
  /**
   * Returns base unchanged, so the cursor never changes, where the IDE sets the cursor while the
   * mouse is over the presentation.
   */
  fun withCursorOnHover(base: InlayPresentation, cursor: Cursor) = base

  /** Runs [onClick] on a click with [button]. */
  fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation =
    object : StaticDelegatePresentation(base) {
      override fun mouseClicked(event: MouseEvent, translated: Point) =
        if (MouseButton.entries.getOrNull(event.button - 1) == button) onClick(event, translated) else super.mouseClicked(event, translated)
    }

  /** Tells [listener] about moves over the presentation and about leaving it. */
  fun onHover(base: InlayPresentation, listener: HoverListener): InlayPresentation = object : StaticDelegatePresentation(base) {
    override fun mouseMoved(event: MouseEvent, translated: Point) {
      listener.onHover(event, translated)
      super.mouseMoved(event, translated)
    }

    override fun mouseExited() {
      listener.onHoverFinished()
      super.mouseExited()
    }
  }

  /** A reference: every mouse press goes to [onPress] instead of [base]. */
  fun referenceOnHover(base: InlayPresentation, onPress: (MouseEvent, Point) -> Unit): InlayPresentation =
    object : StaticDelegatePresentation(base) {
      override fun mousePressed(event: MouseEvent, translated: Point) = onPress(event, translated)
    }

  /** Prints the tooltip when the mouse moves over it. */
  fun withTooltip(tooltip: String, base: InlayPresentation) = onHover(base, object : HoverListener {
    override fun onHover(event: MouseEvent, translated: Point) = HostConsole.print("[tooltip] " + oneLine(tooltip))
    override fun onHoverFinished() {}
  })
}

class ScaleAwarePresentationFactory(editor: Editor, private val factory: PresentationFactory) {
  fun seq(vararg presentations: InlayPresentation) = factory.seq(*presentations)
  fun inset(base: InlayPresentation, left: Int, right: Int, top: Int, down: Int): InlayPresentation = InsetPresentation(base, left, right, top, down)
  /**
   * Returns base unchanged, where the IDE centres it vertically in the line.
   */
  fun lineCentered(base: InlayPresentation) = base
}

/** Buttons of an icon and text, in the colour keys given (default, hovered) or the default button keys. */
class InlayButtonPresentationFactory(private val editor: Editor, private val factory: PresentationFactory, private vararg val keys: TextAttributesKey) {
  fun icon(icon: Icon) = Builder(factory.icon(icon))
  fun iconAndText(icon: Icon, text: String) = Builder(factory.seq(factory.icon(icon), factory.smallText(" $text")))

  inner class Builder(private val content: InlayPresentation) {
    fun build(index: Int) = button(0)
    fun buildHovered() = button(1)
    private fun button(i: Int): InlayPresentation = WithAttributesPresentation(InsetPresentation(content, 4, 4), keys.getOrElse(i) { DEFAULT[i] }, editor)
  }

  private companion object {
    val DEFAULT = listOf("INLAY_BUTTON_DEFAULT", "INLAY_BUTTON_HOVERED").map { TextAttributesKey.createTextAttributesKey(it) }
  }
}
