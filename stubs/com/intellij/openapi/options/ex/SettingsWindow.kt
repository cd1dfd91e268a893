// Stand-in for the host IDE's settings dialog: the plug-in's configurables from its descriptor, one page shown at a time.
package com.intellij.openapi.options.ex

import com.intellij.host.PluginDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.awt.EventQueue
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSplitPane

/**
 * Lists only this plug-in's projectConfigurable pages, each made with its Project constructor; a
 * page's component is built and reset when first shown, OK and Apply apply only shown pages that
 * report changes, and closing disposes their UI.
 */
class SettingsWindow private constructor(project: Project) : JDialog(null as Frame?, "Settings", true), Settings {
  private val pages = PluginDescriptor.extensions("com.intellij.projectConfigurable").map {
    Class.forName(it["instance"]).getConstructor(Project::class.java).newInstance(project) as Configurable
  }
  private val created = LinkedHashMap<Configurable, Component>()
  private val list = JList(pages.map { it.getDisplayName() }.toTypedArray())
  private val content = JPanel(BorderLayout())

  init {
    list.addListSelectionListener { pages.getOrNull(list.selectedIndex)?.let(::showPage) }
    val buttons = JPanel()
    buttons.add(JButton("OK").apply { addActionListener { applyPages(); dispose() } })
    buttons.add(JButton("Cancel").apply { addActionListener { dispose() } })
    buttons.add(JButton("Apply").apply { addActionListener { applyPages() } })
    add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, list, content))
    add(buttons, BorderLayout.SOUTH)
    list.selectedIndex = 0
    setSize(900, 600)
    defaultCloseOperation = DISPOSE_ON_CLOSE
  }

  private fun showPage(page: Configurable) {
    content.removeAll()
    content.add(created.getOrPut(page) { page.createComponent()!!.also { page.reset() } })
    content.revalidate()
    content.repaint()
  }

  private fun applyPages() = created.keys.filter { it.isModified() }.forEach { it.apply() }

  override fun <T : Configurable> find(type: Class<T>): T? = pages.filterIsInstance(type).firstOrNull()

  override fun select(configurable: Configurable) {
    list.selectedIndex = pages.indexOf(configurable)
  }

  companion object {
    /** Shows the window on the Swing thread and returns when it is closed. */
    fun show(project: Project) {
      val run = {
        val window = SettingsWindow(project)
        window.isVisible = true
        window.created.keys.forEach { it.disposeUIResources() }
      }
      if (EventQueue.isDispatchThread()) run() else EventQueue.invokeAndWait(run)
    }
  }
}
