// Stand-in for the host IDE's settings navigation: prints where it would go.
package com.intellij.ide.actions

import com.intellij.host.HostConsole
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun showSettingsDialog(project: Project?, idToSelect: String?, filter: String?) = HostConsole.print("[settings] $idToSelect: $filter")
}
