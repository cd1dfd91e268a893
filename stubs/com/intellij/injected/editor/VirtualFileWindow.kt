// Stand-in for the host IDE API: the file of an injected fragment.
package com.intellij.injected.editor

import com.intellij.openapi.vfs.VirtualFile

interface VirtualFileWindow {
  val delegate: VirtualFile
}
