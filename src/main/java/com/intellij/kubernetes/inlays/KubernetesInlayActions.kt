/*
 * Carries out the inlay hint actions: logging usage, stopping a port forwarding, reading database
 * credentials from a workload's containers, and showing pods or their logs as notifications.
 * Functions that receive only an API model find their project by searching the open projects for
 * the one whose provider holds that model. Cluster reads go through getResource, which lists a
 * kind across the whole cluster and gives an empty list on failure, so missing data appears as
 * null values or empty notifications.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.daemon.impl.InlayHintsPassFactoryInternal
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.database.KubernetesDatabaseCredentials
import com.intellij.kubernetes.database.KubernetesDatabaseTypes
import com.intellij.kubernetes.database.KubernetesPortForwardingDatabaseType
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.ui.getKubernetesNotificationGroup
import com.intellij.kubernetes.view.execution.KubernetesPortForwardingService
import com.intellij.kubernetes.view.execution.PortForwardingProcess
import com.intellij.kubernetes.view.nodes.workloads.KubernetesPodServiceViewContributorDescriptor
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1DaemonSet
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Job
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import io.kubernetes.client.openapi.models.V1ReplicationController
import io.kubernetes.client.openapi.models.V1Secret
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun logPortForwardInlay(project: Project) =
  KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(project, "pod-forward-ports.inlay.clicked")

/**
 * When no open project holds the model, the event is logged without a project name.
 */
internal fun logStopForwardingInlayAction(apiModel: KubernetesApiModelInterface) =
  KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(apiModel.project(), "pod-forward-ports.inlay.stop.clicked")

/**
 * The open project whose clusters include [this] model.
 */
private fun KubernetesApiModelInterface.project(): Project? =
  ProjectManager.getInstance().openProjects.firstOrNull { this in KubernetesApiProvider.getInstance(it).apiModels }

/**
 * Stops the forwarding, then restarts the hints so the port offers forwarding again.
 */
internal suspend fun stopPortForwarding(apiModel: KubernetesApiModelInterface, process: PortForwardingProcess) {
  // The forwarding is stopped even when no project is found; only the hint refresh, run on the
  // EDT, is skipped then.
  KubernetesPortForwardingService.getInstance().stop(process)
  val project = apiModel.project() ?: return
  withContext(Dispatchers.EDT) {
    InlayHintsPassFactoryInternal.restartDaemonUpdatingHints(project, "KubernetesPortForwardingInlayProvider.portForwardingStopped")
  }
}

/**
 * Reads the user, password and database from the environment of the object's database
 * containers; a value taken from a secret is read from the cluster.
 */
internal suspend fun databaseCredentials(
  kubernetesObject: KubernetesObject,
  apiModel: KubernetesApiModelInterface,
  dbType: KubernetesPortForwardingDatabaseType
): KubernetesDatabaseCredentials {
  // Workload kinds keep their containers in the pod template. Any other object gives no pod spec,
  // so all three values come out null.
  val podSpec = when (kubernetesObject) {
    is V1Pod -> kubernetesObject.spec
    is V1Deployment -> kubernetesObject.spec?.template?.spec
    is V1ReplicaSet -> kubernetesObject.spec?.template?.spec
    is V1Job -> kubernetesObject.spec?.template?.spec
    is V1DaemonSet -> kubernetesObject.spec?.template?.spec
    is V1ReplicationController -> kubernetesObject.spec?.template?.spec
    else -> null
  }
  // Only containers whose image maps to dbType contribute. In a pod with a postgres container and
  // a sidecar, only the postgres variables are read. If two such containers set the same name, the
  // first one wins.
  val env = podSpec?.containers.orEmpty()
    .filter { KubernetesDatabaseTypes.getDatabaseType(it.image) == dbType }
    .flatMap { it.env.orEmpty() }
  // As for kubectl, a namespace written in the file wins over the cluster's.
  val namespace = kubernetesObject.metadata?.namespace ?: apiModel.namespace

  // A plain value is returned as written, and a reference that is not a secret also returns the
  // variable's value field. A secret reference lists every secret in the cluster again and matches
  // by name and namespace. A missing secret or key gives null.
  suspend fun value(name: String): String? {
    val variable = env.firstOrNull { it.name == name } ?: return null
    val ref = variable.valueFrom?.secretKeyRef ?: return variable.value
    // A secret without a namespace in its metadata counts as being in "default".
    val secret = apiModel.getResource<V1Secret>(KubernetesEntity.Secret).getValueOrEmptyList()
      .firstOrNull { it.metadata?.name == ref.name && (it.metadata?.namespace ?: "default") == namespace }
    // The client decodes the secret's base64 data into bytes.
    return secret?.data?.get(ref.key)?.let { String(it) }
  }
  // The three lookups run one after another, so one call may list the secrets up to three times.
  return KubernetesDatabaseCredentials(value(dbType.userEnv), value(dbType.passwordEnv), value(dbType.databaseEnv))
}

/**
 * Lists the model's pods in the Services view and selects the first one [findDescriptor] accepts.
 */
internal suspend fun showPodsServiceView(
  project: Project,
  findDescriptor: ((KubernetesPodServiceViewContributorDescriptor) -> Boolean)?,
  apiModel: KubernetesApiModelInterface
) {
  // Descriptors are built for every pod in the cluster, not only for the pods of the clicked
  // object.
  val descriptors = apiModel.getResource<V1Pod>(KubernetesEntity.Pod).getValueOrEmptyList().map { KubernetesPodServiceViewContributorDescriptor(it) }
  // A null filter selects nothing, and the notification then only lists the names.
  val selected = findDescriptor?.let { descriptors.firstOrNull(it) }
  // For pods "a" and "b" with "b" selected, the content is "a, b" followed by "; " and the
  // selected-pod message for "b".
  val content = descriptors.joinToString { it.presentableName } +
                (selected?.let { "; " + KubernetesBundle.message("KubernetesInlays.services.selected", it.presentableName) } ?: "")
  getKubernetesNotificationGroup()
    .createNotification(KubernetesBundle.message("KubernetesInlays.services.title"), content, NotificationType.INFORMATION)
    .notify(project)
}

/**
 * Shows the log of each pod that [podFilter] keeps, one console each.
 */
internal suspend fun showPodsLogs(apiModel: KubernetesApiModelInterface, podFilter: suspend (List<V1Pod>) -> List<V1Pod>) {
  val project = apiModel.project()
  // The filter is a suspend function, so it can query the cluster itself before choosing pods.
  for (pod in podFilter(apiModel.getResource<V1Pod>(KubernetesEntity.Pod).getValueOrEmptyList())) {
    // A pod whose log cannot be read still gets a notification, which shows the unavailable text.
    val log = apiModel.getPodLog(pod) ?: KubernetesBundle.message("KubernetesInlays.logs.unavailable")
    getKubernetesNotificationGroup()
      .createNotification(KubernetesBundle.message("KubernetesInlays.logs.title", pod.metadata?.name.orEmpty()), log, NotificationType.INFORMATION)
      .notify(project)
  }
}
