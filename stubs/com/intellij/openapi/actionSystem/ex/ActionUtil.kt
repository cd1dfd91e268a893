// Stand-in for the host IDE's action utilities.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext

object ActionUtil {
  fun createEmptyEvent() = AnActionEvent(DataContext { null })
}
