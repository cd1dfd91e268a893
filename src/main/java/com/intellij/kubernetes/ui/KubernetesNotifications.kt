/*
 * Returns the notification group that the platform holds under the id "Kubernetes".
 */
package com.intellij.kubernetes.ui

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager

fun getKubernetesNotificationGroup(): NotificationGroup =
  NotificationGroupManager.getInstance().getNotificationGroup("Kubernetes")
