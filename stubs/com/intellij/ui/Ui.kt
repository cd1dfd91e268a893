// Stand-in for the host IDE's Swing helpers: table toolbar and utilities, titled separator.
package com.intellij.ui

import com.intellij.icons.namedIcon
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.ItemRemovable
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable

/** A toolbar button: runs its action with itself. */
class AnActionButton(text: String, icon: Icon?, private val action: (AnActionButton) -> Unit) {
  val component = JButton(text, icon).apply { addActionListener { action(this@AnActionButton) } }
  val dataContext: DataContext get() = DataManager.getInstance().getDataContext(component)
  /** Just below the button. */
  val preferredPopupPoint get() = RelativePoint(component, Point(0, component.height))

  fun actionPerformed(e: AnActionEvent) = action(this)
}

class ToolbarDecorator private constructor(private val table: JTable) {
  private var addIcon: Icon? = null
  private var addAction: ((AnActionButton) -> Unit)? = null
  private var removeAction: ((AnActionButton) -> Unit)? = null

  /**
   * No up or down buttons are ever made in this stub, so this only returns the decorator, while
   * the IDE's decorator adds those buttons unless this is called.
   */
  fun disableUpDownActions() = this
  fun setAddIcon(icon: Icon) = apply { addIcon = icon }
  fun setAddAction(action: (AnActionButton) -> Unit) = apply { addAction = action }
  fun setRemoveAction(action: (AnActionButton) -> Unit) = apply { removeAction = action }

  /** The buttons above the table in a scroll pane. */
  fun createPanel(): JPanel {
    val panel = JPanel(BorderLayout())
    val bar = JPanel(FlowLayout(FlowLayout.LEFT))
    addAction?.let {
      val add = AnActionButton("+", addIcon, it)
      panel.putClientProperty(AnActionButton::class, add)
      bar.add(add.component)
    }
    removeAction?.let { bar.add(AnActionButton("-", null, it).component) }
    panel.add(bar, BorderLayout.NORTH)
    panel.add(JScrollPane(table))
    return panel
  }

  companion object {
    fun createDecorator(table: JTable) = ToolbarDecorator(table)
    fun findAddButton(panel: JComponent) = panel.getClientProperty(AnActionButton::class) as AnActionButton?
  }
}

object TableUtil {
  fun stopEditing(table: JTable) {
    table.cellEditor?.stopCellEditing()
  }

  /** Removes the selected rows from the table's model, an [ItemRemovable]. */
  fun removeSelectedItems(table: JTable) {
    stopEditing(table)
    table.selectedRows.sortedDescending().forEach { (table.model as ItemRemovable).removeRow(it) }
  }
}

object LayeredIcon {
  val ADD_WITH_DROPDOWN = namedIcon("AddWithDropdown")
}

class TitledSeparator(text: String) : JLabel(text) {
  init {
    border = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY)
  }
}
