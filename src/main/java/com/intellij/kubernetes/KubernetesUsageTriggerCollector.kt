package com.intellij.kubernetes

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/**
 * Usage statistics of the plug-in's UI, written to the IDE log at debug level.
 */
object KubernetesUsageTriggerCollector {
  @JvmField val ACTION_TRIGGERED_EVENT = EventId("action.triggered")

  class EventId(private val eventId: String) {
    fun log(project: Project?, id: String) {
      // Without a project the line ends after the id, as "action.triggered: x".
      logger<KubernetesUsageTriggerCollector>().debug("$eventId: $id${if (project == null) "" else " in ${project.name}"}")
    }
  }
}
