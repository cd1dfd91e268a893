// Stand-in for the host IDE: the application and its open projects.
package com.intellij.host

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

object Host {
  val app: ComponentManager = object : ComponentManager(null) {}
  internal val projects = CopyOnWriteArrayList<Project>()
  private val modified = HashMap<Path, Long>()

  fun openProject(baseDir: Path): Project {
    val dir = baseDir.toAbsolutePath().normalize()
    return Project(dir.fileName?.toString() ?: dir.toString(), dir.toString()).also { projects += it }
  }

  fun closeProject(project: Project) {
    projects -= project
    Disposer.dispose(project)
  }

  /** Tells the VFS listeners that the file at [path] changed. */
  fun fileChanged(path: Path) {
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return
    app.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES_BG).after(mutableListOf(VFileEvent(file)))
  }

  /** The IDE's refresh: tells of each file under [dirs] that is new or whose modification time changed since the last call. */
  fun refresh(vararg dirs: Path) {
    for (file in dirs.flatMap { it.toFile().walk().filter(File::isFile) }) {
      val time = file.lastModified()
      if (modified.put(file.toPath(), time) != time) fileChanged(file.toPath())
    }
  }
}
