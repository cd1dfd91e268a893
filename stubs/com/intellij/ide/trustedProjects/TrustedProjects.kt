// Stand-in for the host IDE API: whether the user trusts a project.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
  /** Trusted unless -Dhost.project.trusted=false. */
  fun isProjectTrusted(project: Project) = System.getProperty("host.project.trusted") != "false"
}
