// Stand-in for the host IDE's popups in text mode: an action popup prints the numbered actions and performs the chosen one.
package com.intellij.openapi.ui.popup

import com.intellij.host.HostConsole
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ToggleAction
import java.awt.Component
import java.awt.Point

object JBPopupFactory {
  enum class ActionSelectionAid { SPEEDSEARCH }

  fun getInstance() = this
  /**
   * Aid and showNumbers are ignored here; the IDE uses them for search and numbering.
   */
  fun createActionGroupPopup(title: String?, group: ActionGroup, context: DataContext, aid: ActionSelectionAid?, showNumbers: Boolean) =
    ListPopup(title, group, context)
}

class ListPopup(private val title: String?, private val group: ActionGroup, private val context: DataContext) {
  fun showInScreenCoordinates(component: Component, point: Point) = show()
  fun showInBestPositionFor(context: DataContext) = show()

  /** Lists the actions (a toggle with its state), then performs the chosen one. */
  private fun show() {
    val event = AnActionEvent(context)
    val actions = group.getChildren(event).filter { it !is Separator }
    val chosen = HostConsole.choose(title ?: "[popup]", actions.map {
      (if (it !is ToggleAction) "" else if (it.isSelected(event)) "[x] " else "[ ] ") + it.templateText
    }) ?: return
    actions[chosen].actionPerformed(event)
  }
}
