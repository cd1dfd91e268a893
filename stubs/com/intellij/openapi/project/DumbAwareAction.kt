// Stand-in for the host IDE API: an action that may run while indexes are built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class DumbAwareAction(text: String) : AnAction(text), DumbAware {
  companion object {
    fun create(text: String, perform: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = perform(e)
    }
  }
}
