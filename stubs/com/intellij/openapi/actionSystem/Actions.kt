// Stand-in for the host IDE's action system: actions, groups, data contexts and the actions registered in plugin.xml.
package com.intellij.openapi.actionSystem

import com.intellij.host.PluginDescriptor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Actions have no update step or presentation here; they run only through actionPerformed, and a
 * toggle action flips its state when performed.
 */
abstract class AnAction(text: String? = null) {
  var templateText = text
  abstract fun actionPerformed(e: AnActionEvent)
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

enum class ActionUpdateThread { BGT }

class AnActionEvent(val dataContext: DataContext) {
  val project get() = dataContext.getData(CommonDataKeys.PROJECT)
}

abstract class ToggleAction(text: String? = null) : AnAction(text) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)
  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(actions: List<AnAction>) : ActionGroup() {
  constructor(vararg actions: AnAction) : this(actions.asList())
  private val children = actions.toMutableList()
  fun add(action: AnAction) = children.add(action)
  fun addAll(actions: Collection<AnAction>) = children.addAll(actions)
  fun addSeparator() = children.add(Separator())
  override fun getChildren(e: AnActionEvent?) = children.toTypedArray()
}

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

class DataKey<T> private constructor(val name: String) {
  fun getData(context: DataContext) = context.getData(this)

  companion object {
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>) = getData(key.name) as T?
}

object CommonDataKeys {
  val EDITOR = DataKey.create<Editor>("editor")
  val PROJECT = DataKey.create<Project>("project")
}

object ActionPlaces {
  fun getPopupPlace(place: String) = "popup@$place"
}

/** Creates each `<action id class text>` of plugin.xml on first use. */
object ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()
  fun getInstance() = this
  /**
   * An unknown id throws here, where the platform's ActionManager returns null.
   */
  fun getAction(id: String): AnAction = actions.getOrPut(id) {
    val attributes = PluginDescriptor.actions().firstOrNull { it["id"] == id } ?: error("no action $id")
    (PluginDescriptor.instantiate(attributes.getValue("class")) as AnAction).apply { templateText = templateText ?: attributes["text"] ?: id }
  }
}
