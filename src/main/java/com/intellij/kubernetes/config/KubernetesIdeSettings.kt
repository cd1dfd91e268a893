package com.intellij.kubernetes.config

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * IDE-wide Kubernetes settings, kept for the IDE session.
 */
@Service(Service.Level.APP)
class KubernetesIdeSettings {

  class State {
    /** CRD sources shared by all projects. */
    var crdSourceUrls: MutableList<String> = mutableListOf()
    var inlaysIconsOnly: Boolean = false
  }

  /**
   * Not persisted; callers change it in place and it is lost when the IDE closes.
   */
  val state: State = State()

  companion object {
    fun getInstance(): KubernetesIdeSettings = service()
  }
}
