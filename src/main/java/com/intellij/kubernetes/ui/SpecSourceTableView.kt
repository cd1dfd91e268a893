package com.intellij.kubernetes.ui

import com.intellij.kubernetes.config.SpecSource
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ItemRemovable
import java.awt.Color
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.table.AbstractTableModel

/**
 * A row of the spec sources table. Rows are equal when their sources are, whatever their availability.
 */
data class SpecSourceTableItem(var specSource: SpecSource) {
  /** Whether the source was found by the last check; null until checked. */
  var available: Boolean? = null
}

/**
 * Items are replaced only as a whole list, and each replacement fires a full table change.
 */
class SpecSourceTableModel : AbstractTableModel(), ItemRemovable {
  var items: List<SpecSourceTableItem> = emptyList()
    set(value) {
      field = value
      fireTableDataChanged()
    }

  override fun getRowCount() = items.size
  override fun getColumnCount() = 2
  /**
   * The headers come from the bundle keys ending in column0 and column1.
   */
  override fun getColumnName(column: Int): String = message("KubernetesSettings.crdAndOpenApiTable.column$column")

  /**
   * Only the path or URL column can be edited; availability is computed.
   */
  override fun isCellEditable(row: Int, column: Int) = column == 0

  override fun getValueAt(row: Int, column: Int): String? = items[row].run {
    // The availability cell is empty until checked. After that it reads the key ending in ".true"
    // or ".false".
    if (column == 0) specSource.pathOrUrl else available?.let { message("KubernetesSettings.crdAndOpenApiTable.available.$it") }
  }

  override fun setValueAt(value: Any?, row: Int, column: Int) {
    items[row].apply {
      specSource = SpecSource(value as String?)
      // An edited source is unchecked again until the next availability check.
      available = null
    }
    fireTableRowsUpdated(row, row)
  }

  override fun removeRow(idx: Int) {
    // Assigning a new list goes through the setter, so the table learns of the removal.
    items = items.filterIndexed { i, _ -> i != idx }
  }
}

/**
 * The CRD and OpenAPI sources of the schemas settings page: an editable path or URL per row and its availability.
 */
class SpecSourceTableView(private val project: Project) : JBTable(SpecSourceTableModel()) {
  /** Opens the choice of a file or a URL to add; the empty table offers it. */
  var openAddSpecificationPopup: () -> Unit = {}

  val items: List<SpecSourceTableItem> get() = model.items

  init {
    // The table fills the viewport, so a click anywhere in the empty area reaches its mouse
    // listener.
    fillsViewportHeight = true
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (rowCount == 0) openAddSpecificationPopup()
      }
    })
  }

  /**
   * Narrowed so that model.items can be reached; the constructor passes a SpecSourceTableModel.
   */
  override fun getModel() = super.getModel() as SpecSourceTableModel

  // The empty table shows a link that adds a source
  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (rowCount == 0) {
      g.color = Color(0x2470B3)
      // The y value is the text baseline: one row height plus 4 px down, 8 px in from the left.
      g.drawString(message("KubernetesSettings.crdAndOpenApiTable.empty"), 8, rowHeight + 4)
    }
  }

  fun addLocalPaths() {
    // With a single-file descriptor at most one path is added; a cancelled chooser adds none.
    FileChooser.chooseFiles(FileChooserDescriptorFactory.createSingleFileDescriptor(), project, null).forEach { add(it.path) }
  }

  fun addUrl() {
    Messages.showInputDialog(project, message("KubernetesSettings.crdAndOpenApiTable.addUrl.message"),
                             message("KubernetesSettings.crdAndOpenApiTable.addUrl.title"), null, null, null)
      ?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
  }

  private fun add(pathOrUrl: String) {
    // The += builds a new list and assigns it through the setter, so the table refreshes.
    model.items += SpecSourceTableItem(SpecSource(pathOrUrl))
  }

  /** Marks the rows whose path or URL is in [available] as available, the others as not. */
  fun updateAvailability(available: List<String>) {
    // Exact string match, so a path written differently from the checked one counts as not
    // available.
    items.forEach { it.available = it.specSource.pathOrUrl in available }
    // Availability changes fire no model event, so the table is repainted directly.
    repaint()
  }
}
