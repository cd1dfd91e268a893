// Stand-in for the host IDE API: a file change listener.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListenerBackgroundable {
  fun before(events: MutableList<out VFileEvent>) {}
  fun after(events: MutableList<out VFileEvent>) {}
}
