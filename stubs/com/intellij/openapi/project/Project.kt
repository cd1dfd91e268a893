// Stand-in for the host IDE API: open projects.
package com.intellij.openapi.project

import com.intellij.host.Host
import com.intellij.openapi.components.ComponentManager

class Project(val name: String, val basePath: String?) : ComponentManager(Host.app)

object ProjectManager {
  fun getInstance() = this
  val openProjects: Array<Project> get() = Host.projects.toTypedArray()
}

interface DumbAware
