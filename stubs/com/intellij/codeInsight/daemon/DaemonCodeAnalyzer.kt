// Stand-in for the host IDE's highlighting daemon: a restart asks the host to run its inlay passes again.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.Semaphore

object DaemonCodeAnalyzer {
  /** A permit per restart request not yet served. */
  val restarts = Semaphore(0)

  fun getInstance(project: Project) = this
  /**
   * Only adds a permit, and the file is ignored.
   */
  fun restart(file: PsiFile? = null) = restarts.release()
}
