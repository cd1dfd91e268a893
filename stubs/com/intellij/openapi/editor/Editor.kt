// Stand-in for the host IDE's editor API: an editor over a fixed document (range markers stay valid), fixed
// font metrics, no folds.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Document(text: String) {
  private val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  fun getLineNumber(offset: Int) = maxOf(0, starts.indexOfLast { it <= offset })
  fun getLineStartOffset(line: Int) = starts[line]
  fun createRangeMarker(range: TextRange) = RangeMarker()
}

class RangeMarker {
  val isValid get() = true
}

class VisualPosition(val line: Int, val column: Int)

class FoldingModel {
  fun isOffsetCollapsed(offset: Int) = false
}

class Editor(val project: Project?, val document: Document) {
  val foldingModel = FoldingModel()
  val ascent = 15
  val lineHeight = 20
  /** At the screen's origin and its own top-level ancestor, even headless. */
  val contentComponent: JComponent = object : JComponent() {
    override fun getLocationOnScreen() = Point()
    override fun getTopLevelAncestor() = this
  }
  private val data = ConcurrentHashMap<Key<*>, Any>()
  internal val disposables = CopyOnWriteArrayList<Disposable>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>) = data[key] as T?
  fun <T : Any> putUserData(key: Key<T>, value: T) {
    data[key] = value
  }

  fun xyToVisualPosition(p: Point) = VisualPosition(p.y / lineHeight, p.x / 7)

  /** Closes the editor: disposes what was tied to it. */
  fun release() = disposables.forEach { it.dispose() }
}
