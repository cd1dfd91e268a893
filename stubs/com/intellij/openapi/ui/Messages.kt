// Stand-in for the host IDE's message dialogs in text mode.
package com.intellij.openapi.ui

import com.intellij.host.HostConsole
import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
  /**
   * The validator is ignored here; the IDE's dialog rejects invalid input.
   */
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: Any?) =
    HostConsole.ask("$title: $message", initialValue)

  fun showErrorDialog(message: String, title: String) = HostConsole.print("[error] $title: $message")
}
