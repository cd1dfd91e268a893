package com.intellij.kubernetes.model

/** The declared kind of a resource; [group] is empty for the core API. */
data class ResourceIdentity(val group: String, val version: String, val kind: String) {
  /**
   * create("v1", "Pod") gives ("", "v1", "Pod"), because with no '/' the group becomes the empty
   * string.
   */
  companion object {
    /** Splits an apiVersion such as "apps/v1" into group and version; "v1" is the core group. */
    fun create(apiVersion: String, kind: String): ResourceIdentity =
      ResourceIdentity(apiVersion.substringBeforeLast('/', ""), apiVersion.substringAfterLast('/'), kind)
  }
}
