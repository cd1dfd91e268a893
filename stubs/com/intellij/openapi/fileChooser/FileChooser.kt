// Stand-in for the host IDE's file chooser, in text mode: reads a path from the console.
package com.intellij.openapi.fileChooser

import com.intellij.host.HostConsole
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class FileChooserDescriptor

object FileChooserDescriptorFactory {
  fun createSingleFileDescriptor() = FileChooserDescriptor()
}

object FileChooser {
  /** The file at the path read; null when cancelled or missing. */
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    val path = HostConsole.ask("file path", toSelect?.path)?.trim()?.ifEmpty { null } ?: return null
    return LocalFileSystem.getInstance().findFileByNioFile(Path.of(path))
  }

  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
    listOfNotNull(chooseFile(descriptor, project, toSelect)).toTypedArray()
}
