// Stand-in for the host IDE's Swing utilities: borders, removable table models, work on first show.
package com.intellij.util.ui

import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

object JBUI {
  object Borders {
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}

interface ItemRemovable {
  fun removeRow(idx: Int)
}

/** Runs [block] on the Swing thread the next time the component is shown. */
fun JComponent.initOnShow(debugName: String, block: suspend CoroutineScope.() -> Unit) {
  addHierarchyListener(object : HierarchyListener {
    override fun hierarchyChanged(e: HierarchyEvent) {
      if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && isShowing) {
        removeHierarchyListener(this)
        CoroutineScope(Dispatchers.Swing + CoroutineName(debugName)).launch(block = block)
      }
    }
  })
}
