// Stand-in for the host IDE's notifications in text mode: a notification prints one line and its numbered actions.
package com.intellij.notification

import com.intellij.host.HostConsole
import com.intellij.host.oneLine
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * Notifications only print to the host console: the notification type, the group id and the
 * project are ignored, and each group lookup makes a new group.
 */
enum class NotificationType { INFORMATION, WARNING }

class NotificationGroup {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content)
}

object NotificationGroupManager {
  fun getInstance() = this
  fun getNotificationGroup(id: String) = NotificationGroup()
}

class Notification(private val title: String, private val content: String) {
  val actions = mutableListOf<AnAction>()
  fun addAction(action: AnAction) = apply { actions += action }

  fun notify(project: Project?) {
    last = this
    HostConsole.print("[notification] $title: ${oneLine(content)}")
    actions.forEachIndexed { i, a -> HostConsole.print("  ${i + 1}. ${a.templateText}") }
  }

  companion object {
    /** The last one shown, for the host's `notification N`. */
    var last: Notification? = null
  }
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  companion object {
    fun createSimpleExpiring(text: String, perform: () -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent) = perform()
    }
  }
}
