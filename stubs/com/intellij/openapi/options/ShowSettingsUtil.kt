// Stand-in for the host IDE's settings navigation: prints where it would go.
package com.intellij.openapi.options

import com.intellij.host.HostConsole
import com.intellij.openapi.project.Project

object ShowSettingsUtil {
  fun getInstance() = this
  fun showSettingsDialog(project: Project?, nameToSelect: String) = HostConsole.print("[settings] $nameToSelect")
}
