// Stand-in for the host IDE's editor hints: showing one prints its text.
package com.intellij.codeInsight.hint

import com.intellij.host.HostConsole
import com.intellij.host.oneLine
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.ui.LightweightHint
import java.awt.Point
import javax.swing.JComponent

open class HintManager {
  /**
   * Prints the text only and ignores the point, flags and timeout, where the IDE shows a popup
   * hint.
   */
  fun showHint(component: JComponent, point: Any, flags: Int, timeout: Int) = HostConsole.print("[hint] " + oneLine(component))
  fun hideAllHints() {}

  companion object {
    fun getInstance(): HintManager = HintManagerImpl

    const val ABOVE = 1
    const val HIDE_BY_TEXT_CHANGE = 2
    const val HIDE_BY_SCROLLING = 4
    const val UPDATE_BY_SCROLLING = 8
  }
}

class HintHint {
  fun setContentActive(active: Boolean) = this
  fun setShowImmediately(immediately: Boolean) = this
}

object HintManagerImpl : HintManager() {
  fun getInstanceImpl() = this
  fun getHintPosition(hint: LightweightHint, editor: Editor, pos: VisualPosition, constraint: Int) = Point(pos.column * 7, pos.line * editor.lineHeight)
  fun createHintHint(editor: Editor, p: Point, hint: LightweightHint, constraint: Int) = HintHint()
  fun showEditorHint(hint: LightweightHint, editor: Editor, p: Point, flags: Int, timeout: Int, reviveOnEditorChange: Boolean, hintHint: HintHint) =
    showHint(hint.component, p, flags, timeout)
}
