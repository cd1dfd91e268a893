// Stand-in for the host IDE's table: a JTable sized to a number of visible rows.
package com.intellij.ui.table

import java.awt.Dimension
import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
  var visibleRowCount = 8

  var showGrid: Boolean
    get() = showHorizontalLines && showVerticalLines
    @JvmName("showGridLines") set(value) = setShowGrid(value)

  override fun getPreferredScrollableViewportSize() =
    Dimension(super.getPreferredScrollableViewportSize().width, rowHeight * visibleRowCount)
}
