// Stand-in for the host IDE's action group popup: shown as the host's text-mode popup.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint

class ActionPopupOptions private constructor() {
  companion object {
    fun empty() = ActionPopupOptions()
  }
}

class PopupFactoryImpl {
  class ActionGroupPopup(
    parent: Any?, title: String?, group: ActionGroup, context: DataContext, place: String,
    factory: PresentationFactory, options: ActionPopupOptions, onDispose: Runnable?
  ) {
    /**
     * Only title, group and context are used, and parent, place, factory, options and onDispose
     * are ignored here.
     */
    private val popup = JBPopupFactory.getInstance().createActionGroupPopup(title, group, context, null, false)

    fun show(point: RelativePoint) = popup.showInScreenCoordinates(point.component, point.screenPoint)
    fun showInBestPositionFor(context: DataContext) = popup.showInBestPositionFor(context)
  }
}
