// Stand-in for the host IDE's inlay pass: restarting it is a daemon restart.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project

object InlayHintsPassFactoryInternal {
  /**
   * The reason is ignored here.
   */
  fun restartDaemonUpdatingHints(project: Project, reason: String) = DaemonCodeAnalyzer.getInstance(project).restart()
}
