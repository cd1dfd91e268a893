// Stand-in for the host IDE's Kotlin UI DSL: builds a Swing panel of rows, each row a line of cells.
package com.intellij.ui.dsl.builder

import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import java.awt.GridBagConstraints
import java.awt.GridBagConstraints.HORIZONTAL
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

enum class AlignX { FILL }
enum class RightGap(val width: Int) { SMALL(6) }
enum class TopGap(val height: Int) { MEDIUM(20) }
/** The rows have one column, so they line up already. */
enum class RowLayout { PARENT_GRID }

fun panel(init: Panel.() -> Unit): JPanel = Panel().apply(init).component.apply {
  add(JPanel(), GridBagConstraints().apply { gridx = 0; weighty = 1.0 })
}

class Panel internal constructor() {
  internal val component = JPanel(GridBagLayout())

  fun row(init: Row.() -> Unit): Row = Row().apply(init).also {
    component.add(it.component, GridBagConstraints().apply {
      gridx = 0
      weightx = 1.0
      anchor = GridBagConstraints.WEST
      fill = if (it.fill) HORIZONTAL else 0
      insets = Insets(2, 4, 2, 4)
    })
  }
}

class Row internal constructor() {
  internal val component = JPanel(GridBagLayout())
  /** Whether a cell takes the row's width. */
  internal var fill = false

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this)
  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))
  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun layout(layout: RowLayout): Row = this
  fun topGap(gap: TopGap): Row = apply { component.border = EmptyBorder(gap.height, 0, 0, 0) }
}

class Cell<T : JComponent> internal constructor(val component: T, private val row: Row) {
  private val constraints = GridBagConstraints().apply { insets = Insets(0, 0, 0, 12) }

  init {
    row.component.add(component, constraints)
  }

  private fun update(change: GridBagConstraints.() -> Unit): Cell<T> = apply {
    constraints.change()
    (row.component.layout as GridBagLayout).setConstraints(component, constraints)
  }

  fun gap(gap: RightGap): Cell<T> = update { insets.right = gap.width }
  /**
   * The argument is ignored, and filling also gives the cell the row's spare width as
   * resizableColumn does, whereas in the IDE's DSL AlignX.FILL only fills the cell's own column.
   */
  fun align(align: AlignX): Cell<T> = resizableColumn()
  fun resizableColumn(): Cell<T> = update {
    weightx = 1.0
    fill = HORIZONTAL
    row.fill = true
  }
  fun enabled(enabled: Boolean): Cell<T> = apply { component.isEnabled = enabled }
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
}
