// Stand-in for the host IDE API: a change of one file.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

open class VFileEvent(val file: VirtualFile?)
