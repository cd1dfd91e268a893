// Stand-in for the host IDE API: local files in the virtual file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.fileTypeOf
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Only files that exist on local disk get a VirtualFile, one per normalized absolute path, kept
 * for the whole run.
 */
open class VirtualFile internal constructor(internal val nioPath: Path) {
  val name = nioPath.fileName?.toString().orEmpty()
  val path = "$nioPath"
  val fileType get() = fileTypeOf(name.substringAfterLast('.', ""))
  val parent get() = nioPath.parent?.let(LocalFileSystem::findFileByNioFile)
  fun findChild(name: String) = LocalFileSystem.findFileByNioFile(nioPath.resolve(name))
}

fun VirtualFile.toNioPathOrNull(): Path? = nioPath

object LocalFileSystem {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  fun getInstance() = this

  fun findFileByNioFile(file: Path): VirtualFile? =
    file.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { files.computeIfAbsent(it, ::VirtualFile) }
}

object VirtualFileManager {
  @JvmField
  val VFS_CHANGES_BG = Topic(BulkFileListenerBackgroundable::class.java)
}
