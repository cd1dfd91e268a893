/*
 * Adds a clickable icon inlay after every TCP containerPort value outside ephemeralContainers, and
 * after every ServicePort port value, in a Kubernetes YAML manifest. collect first filters the
 * element, then takes the parsed manifest from an asynchronous parse that is cached per YAML
 * document. It skips the element until that parse has finished, and the finished parse triggers a
 * hint refresh that runs collect again. The selected cluster model and any active port forwarding
 * covering the port then choose the click action: pick or add a context, open the forwarding
 * dialog, create a database data source, or open a browser. A right click offers stopping an
 * active forwarding.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.ide.BrowserUtil
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.k8sMetaType
import com.intellij.kubernetes.get
import com.intellij.kubernetes.getTopLevelMapping
import com.intellij.kubernetes.valueK8sMetaTypeProxy
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.database.KubernetesDatabaseIntegration
import com.intellij.kubernetes.database.KubernetesDatabaseTypes
import com.intellij.kubernetes.database.KubernetesPortForwardingDataSourceConfig
import com.intellij.kubernetes.database.KubernetesPortForwardingDatabaseType
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.ui.getKubernetesNotificationGroup
import com.intellij.kubernetes.view.execution.KubernetesObjectInfo
import com.intellij.kubernetes.view.execution.KubernetesPortForwardingService
import com.intellij.kubernetes.view.execution.PortForwardingProcess
import com.intellij.kubernetes.view.execution.PortForwardingUtils
import com.intellij.kubernetes.view.execution.isActive
import com.intellij.kubernetes.view.mappers.yamlToKubernetesObject
import com.intellij.kubernetes.view.ui.actions.KubernetesPortForwardingDialog
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1DaemonSet
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Job
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import io.kubernetes.client.openapi.models.V1ReplicationController
import java.awt.event.MouseEvent
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar

/**
 * Holds no fields; the only state shared between collect calls is the cached parse stored on each
 * YAMLDocument.
 */
internal class ContainerPortInlayCollector : InlayHintsCollector {

  /**
   * Returns the same Deferred for every call until the document changes, so each version of a
   * document is parsed once no matter how many port elements ask for it.
   */
  private fun getCachedKubernetesObject(document: YAMLDocument): Deferred<KubernetesObject?> {
    val project = document.project
    return CachedValuesManager.getManager(project).getCachedValue(document) {
      val inlayHintsService = project.service<KubernetesInlayHintsService>()
      val asyncInlayComputation = inlayHintsService.trackableAsyncInlayComputation {
        // The computation lambda is a coroutine, so the PSI text has to be read inside a
        // suspending read action rather than touched directly.
        val documentText = readAction {
          document.text
        }
        val result = documentText.yamlToKubernetesObject()

        // Refreshing on the EDT after parsing makes the platform call collect again, and that pass
        // finds the Deferred completed; without it hints would wait for some unrelated refresh.
        launch {
          withContext(Dispatchers.EDT) {
            refreshInlayHintsForFile(project, document.containingFile, "KubernetesPortForwardingInlayProvider.kubernetesObjectComputed")
          }
        }
        result
      }

      // Declaring the document as the dependency drops the cached Deferred on any PSI change,
      // which starts a fresh parse on the next request.
      CachedValueProvider.Result.create(asyncInlayComputation, document)
    }
  }

  /**
   * Every path returns true, so collection always continues to other elements; each accepted port
   * element gets at most one inline inlay.
   */
  override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
    if (!isValidElement(element)) return true

    // Both casts hold because isValidElement already checked for a YAMLKeyValue with a YAMLScalar
    // value.
    val value = (element as YAMLKeyValue).value as YAMLScalar

    // Extract project from editor early to fail fast
    val project = editor.project ?: return true

    // Extract container port value
    val portValue = value.textValue.toIntOrNull() ?: return true

    // Get required services
    val kubernetesApi = KubernetesApiProvider.getInstance(project)
    // The nearest enclosing YAMLDocument is used, so in a multi-document file each section is
    // parsed and cached on its own.
    val document = PsiTreeUtil.getParentOfType(element, YAMLDocument::class.java, true)
                   ?: return true

    // A return inside this inline run block leaves collect itself, not just the block.
    val kubernetesObject = run {
      val cachedAsyncInlayComputationData = getCachedKubernetesObject(document)
      // getCompleted may only be called on a completed Deferred; until then the element is skipped
      // and the refresh launched by the parse brings collect back here.
      if (!cachedAsyncInlayComputationData.isCompleted) {
        val logger = Logger.getInstance(KubernetesPortForwardingInlayProvider::class.java)
        if (logger.isDebugEnabled()) {
          logger.debug("Not providing inlay, because waiting for kubernetes object for ${document.textOffset}")
        }
        return true
      }
      // A null parse result means no object could be built from the text, and no hint is shown.
      cachedAsyncInlayComputationData.getCompleted() ?: return true
    }

    // Get API model (null when no cluster is selected as current)
    val apiModel = kubernetesApi.apiModels.firstOrNull {
      // Only the first model flagged as the current cluster is used; apiModel stays null when none
      // is flagged.
      it.isSelectedAsCurrentCluster
    }

    // Extract Kubernetes metadata for matching
    val kind = kubernetesObject.kind ?: return true
    // The kind must map to a known entity and the object must have a name, otherwise no forwarding
    // can be matched and the element is skipped.
    val kubectlEntity = KubernetesEntity.findByKind(kind) ?: return true
    val objectName = kubernetesObject.metadata?.name ?: return true

    // Check for active port forwardings if model is valid
    val activeForwarding = apiModel?.let {
      // A manifest without a namespace is matched against forwardings in the model's namespace;
      // for example, with the model on "dev", a nameless-namespace Deployment is looked up as dev.
      val namespace = kubernetesObject.metadata?.namespace ?: it.namespace
      val objectInfo = KubernetesObjectInfo(kubectlEntity, namespace, objectName)
      findActivePortForwarding(it, objectInfo, portValue)
    }

    // Prepare hint text and action based on state
    val (hintText, hintAction) = when {
      // No current cluster - offer to set or add a context
      apiModel == null -> Pair(
        KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.title"),
        { e: MouseEvent ->
          val actionManager = ActionManager.getInstance()
          // Contexts are checked when clicked, not when the hint is built, so the choice reflects
          // the state at click time.
          val apiProvider = KubernetesApiProvider.getInstance(project)

          // With existing contexts the user only has to pick one; with none, the add-contexts
          // action is offered instead.
          val action = if (apiProvider.existingContexts.isNotEmpty()) {
            actionManager.getAction("Kubernetes.SetCurrentContext")
          } else {
            actionManager.getAction("Kubernetes.AddContexts")
          }

          createAndShowPopup(editor, project, DefaultActionGroup(action), e)
        }
      )

      // Active port forwarding - context-aware hint
      activeForwarding != null -> determineActiveForwardingHint(
        editor, kubernetesObject, apiModel, activeForwarding, portValue
      )

      // Valid context without active forwarding - open the port forwarding dialog
      else -> Pair(
        KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.title"),
        { e: MouseEvent ->
          logPortForwardInlay(project)
          // The parsed object is the instance kept in the document cache, so the namespace is
          // filled in only for the dialog call and restored afterwards; leaving it set would
          // change what later collect calls see.
          val originalNamespace = kubernetesObject.metadata?.namespace
          kubernetesObject.metadata?.namespace = originalNamespace ?: apiModel.namespace
          try {
            KubernetesPortForwardingDialog.show(apiModel, kubernetesObject, null, isPortEditable = true, containerPort = portValue)
          }
          finally {
            // Runs even when the dialog throws, keeping the cached object unchanged.
            kubernetesObject.metadata?.namespace = originalNamespace
          }
        }
      )
    }

    // Setup tracking and create presentation
    val logger = Logger.getInstance(KubernetesPortForwardingInlayProvider::class.java)
    if (logger.isDebugEnabled()) {
      logger.debug("Computing presentation for $kind inlay at ${document.textOffset}")
    }
    // The range marker follows the port value through later edits, letting the line-aware button
    // track its line.
    val linePointer = editor.document.createRangeMarker(value.textRange)
    val referencePresentation = addInlayPresentation(editor, project, hintText, hintAction, linePointer)
    // Null when the key-value sits outside a mapping; the placement helper then has only the
    // value's end offset.
    val mappingEndOffset = (element.parent as? YAMLMapping)?.textRange?.endOffset


    // Create mapping placement
    addInlineInlayWithMappingPlacement(editor, sink, value.textRange.endOffset, mappingEndOffset, referencePresentation, onRightClick = { e, _ ->
      showContextMenu(e, editor, apiModel, activeForwarding)
    })

    // Continue visiting the remaining elements.
    return true
  }

  /**
   * Checks run from cheapest to costliest: PSI types, schema metatype, top-level kind, then
   * protocol; any failure hides the hint.
   */
  private fun isValidElement(element: PsiElement): Boolean {
    if (element !is YAMLKeyValue) return false
    val value = element.value
    if (value !is YAMLScalar) return false
    if (!isSupportedMetatype(element)) return false

    // Check if we can support this Kubernetes kind
    val kind = element.getTopLevelMapping()?.get("kind")?.let { it as? YAMLScalar }?.textValue
    // The kind is read straight from the YAML rather than from the parsed object, so unsupported
    // kinds never start a parse.
    val isSupportedKind = PortForwardingUtils.getSupportedEntities().any { it.kind == kind }
    if (!isSupportedKind) return false

    // Only TCP ports are supported
    val protocolValue = PsiTreeUtil.getParentOfType(value, YAMLMapping::class.java, true)
                          ?.get("protocol")?.let { it as? YAMLScalar }?.textValue

    // A missing protocol counts as TCP, and matching ignores case, so "tcp" passes and "UDP" is
    // rejected.
    val isTcpPort = protocolValue == null || protocolValue.equals("TCP", ignoreCase = true)
    return isTcpPort
  }

  /**
   * Checks if this element is located under an ephemeralContainers field.
   *
   * @param element The Kubernetes key-value element to check
   * @return true if the element is under ephemeralContainers, false otherwise
   */
  private fun isUnderEphemeralContainers(element: YAMLKeyValue): Boolean {
    // Walks every ancestor up to the file root, so a port nested at any depth below an
    // ephemeralContainers key is excluded.
    var parent = element.parent
    while (parent != null) {
      if (parent is YAMLKeyValue && parent.keyText == "ephemeralContainers") {
        return true
      }
      parent = parent.parent
    }
    return false
  }

  private fun findActivePortForwarding(apiModel: KubernetesApiModelInterface, objectInfo: KubernetesObjectInfo, portValue: Int): PortForwardingProcess? {
    val portForwardingService = KubernetesPortForwardingService.getInstance()
    val allProcesses = portForwardingService.getPortForwardingProcesses(apiModel)

    // Keeps only active forwardings whose object info (entity, namespace, name) equals the one
    // built from the manifest.
    val activeForwardings = allProcesses

      .filter { isActive(it) }
      .filter { it.portForwarding.objectInfo == objectInfo }

    // Find active forwarding that covers this port
    return activeForwardings.find { port ->
      port.portForwarding.mappings.any { mapping ->
        val parts = mapping.split(":")
        // A mapping must be "local:remote" with a local part present and the remote equal to the
        // port, for example "8080:80" matches port 80, while "80" alone does not.
        parts.size == 2 && parts[0] != "" && parts[1].toIntOrNull() == portValue
      }
    }
  }

  /**
   * A database image anywhere in the object leads to the data source hint; otherwise the hint
   * opens the forwarded port in a browser.
   */
  private fun determineActiveForwardingHint(
    editor: Editor,
    kubernetesObject: KubernetesObject,
    apiModel: KubernetesApiModelInterface,
    activeForwarding: PortForwardingProcess,
    portValue: Int
  ): Pair<String, (MouseEvent) -> Unit> {

    val detectedDbType = detectDatabaseImage(kubernetesObject)
    return if (detectedDbType != null) {
      // collect already returned early when editor.project was null, before this is reached.
      createDatabaseDataSourceHint(editor.project!!, kubernetesObject, apiModel, activeForwarding, portValue, detectedDbType)
    } else {
      createOpenInBrowserHint(activeForwarding, portValue)
    }
  }

  /**
   * Containers come from the pod spec or the pod template spec; any other object type yields null,
   * which leads to the browser hint.
   */
  private fun detectDatabaseImage(kubernetesObject: KubernetesObject): KubernetesPortForwardingDatabaseType? {
    val containers = when (kubernetesObject) {
      is V1Pod -> kubernetesObject.spec?.containers
      is V1Deployment -> kubernetesObject.spec?.template?.spec?.containers
      is V1ReplicaSet -> kubernetesObject.spec?.template?.spec?.containers
      is V1Job -> kubernetesObject.spec?.template?.spec?.containers
      is V1DaemonSet -> kubernetesObject.spec?.template?.spec?.containers
      is V1ReplicationController -> kubernetesObject.spec?.template?.spec?.containers
      else -> null
    }

    // Check all containers for database images, return the first one that's a database
    return containers?.firstNotNullOfOrNull { container ->
      KubernetesDatabaseTypes.getDatabaseType(container.image)
    }
  }

  private fun createDatabaseDataSourceHint(
    project: Project,
    kubernetesObject: KubernetesObject,
    apiModel: KubernetesApiModelInterface,
    activeForwarding: PortForwardingProcess,
    portValue: Int,
    detectedDbType: KubernetesPortForwardingDatabaseType
  ): Pair<String, (MouseEvent) -> Unit> {
    return Pair(
      KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.create.database"),
      { event: MouseEvent ->
        val localPort = findLocalPort(activeForwarding, portValue)
        // When no mapping yields a local port for this container port, the click does nothing.
        if (localPort != null) {
          // Extract credentials from Kubernetes objects
          // Run credential extraction in background with modal progress
          val credentials = try {
            // The modal progress blocks the UI while credentials are read; its cancel button is
            // labelled as skip, so cancelling leads to a data source without credentials.
            runWithModalProgressBlocking(
              ModalTaskOwner.project(project),
              KubernetesBundle.message("KubernetesPortForwardingInlayProvider.extracting.database.credentials"),
              TaskCancellation.cancellable().withButtonText(KubernetesBundle.message("modal.progress.title.skip"))
            ) {
              databaseCredentials(kubernetesObject, apiModel, detectedDbType)
            }
          } catch (e: Exception) {
              if (e is kotlinx.coroutines.CancellationException) null else Logger.getInstance(ContainerPortInlayCollector::class.java).error(e)
            // Whatever exception ends the extraction, credentials become null and the data source
            // is still created.
            null
          }

          // Create data source configuration
          val hostAddress = activeForwarding.portForwarding.addresses.firstOrNull() ?: "localhost"
          // Fallbacks keep the config buildable when the forwarding has no address or the object
          // has no name.
          val podName = kubernetesObject.metadata.name ?: "unknown"

          // Local side (address, local port) comes from the forwarding, remote side (kind,
          // namespace) from its object info, and the context name from the current model.
          val dataSourceConfig = KubernetesPortForwardingDataSourceConfig(
            hostAddress = hostAddress,
            localPort = localPort,
            containerPort = portValue,
            databaseType = detectedDbType,
            podName = podName,
            resourceKind = activeForwarding.portForwarding.objectInfo.entity.kind,
            namespace = activeForwarding.portForwarding.objectInfo.namespace,
            kubernetesContextName = apiModel.currentContextObject.name,
            credentials = credentials
          )

          // Create data source through extension point
          createDatabaseDataSource(project, dataSourceConfig)
        }
      }
    )
  }

  /**
   * Creates a database data source using the available database integration plugin.
   * If no database plugin is available, shows an install notification.
   */
  private fun createDatabaseDataSource(project: Project, dataSourceConfig: KubernetesPortForwardingDataSourceConfig) {
    // Only the first registered integration is used; with none registered the user is told to
    // install the database plugin.
    val databaseIntegration = KubernetesDatabaseIntegration.EP_NAME.extensionList.firstOrNull()

    if (databaseIntegration != null) {
      databaseIntegration.createDatabaseDataSource(project, dataSourceConfig)
    } else {
      // Show install notification when database plugin is not available
      val notification = getKubernetesNotificationGroup().createNotification(
        KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name"),
        KubernetesBundle.message("KubernetesPortForwardingInlayProvider.database.plugin.required"),
        NotificationType.WARNING)

      // The action expires the notification once clicked.
      notification.addAction(NotificationAction.createSimpleExpiring(KubernetesBundle.message("KubernetesPortForwardingInlayProvider.install.database.plugin")) {
        val pluginSearch = "Database Tools and SQL"
        // Tries the plugin manager with a search prefilled; any Throwable falls back to the
        // general plugins settings page.
        try {
          // Open plugin manager with "Database Tools and SQL" search
          ShowSettingsUtilImpl.showSettingsDialog(
            project,
            "preferences.pluginManager",
            pluginSearch
          )
        } catch (e: Throwable) {
          // Fallback: open general plugins page
          ShowSettingsUtil.getInstance().showSettingsDialog(
            project, KubernetesBundle.message("KubernetesPortForwardingInlayProvider.install.database.all.plugins.page")
          )
        }
      })
      notification.notify(project)
    }
  }

  private fun createOpenInBrowserHint(activeForwarding: PortForwardingProcess, portValue: Int): Pair<String, (MouseEvent) -> Unit> {
    return Pair(
      KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.open.browser"),
      { event: MouseEvent ->
        val localPort = findLocalPort(activeForwarding, portValue)
        if (localPort != null) {
          val address = activeForwarding.portForwarding.addresses.firstOrNull() ?: "localhost"
          BrowserUtil.browse("http://$address:$localPort")
        }
      }
    )
  }

  /**
   * Returns the local side of the first "local:remote" mapping whose remote equals the port and
   * whose local part is an integer, so "8080:80" gives 8080 for port 80.
   */
  private fun findLocalPort(activeForwarding: PortForwardingProcess, portValue: Int): Int? {
    return activeForwarding.portForwarding.mappings.firstNotNullOfOrNull { mapping ->
      val parts = mapping.split(":")
      if (parts.size == 2 && parts[1].toIntOrNull() == portValue) {
        parts[0].toIntOrNull()
      } else null
    }
  }

  private fun addInlayPresentation(editor: Editor, project: Project, hintText: String, hintAction: (MouseEvent) -> Unit, linePointer: RangeMarker): InlayPresentation {
    // Choose icons based on context:
    // 1. Open in browser - PpWeb icon
    // 2. Create database data source - DBMS icon
    // 3. Default port forwarding - ForwardPorts icon
    val (iconToUse, offlineIcon) = when {
      // The icon is chosen by comparing the hint text with the bundle messages, so these messages
      // must stay distinct; if two were equal, the earlier branch would win.
      hintText == KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.open.browser") ->
        Pair(KubernetesIcons.PpWeb, KubernetesIcons.PpWebInvisible)

      hintText == KubernetesBundle.message("KubernetesPortForwardingInlayProvider.hint.create.database") ->
        Pair(KubernetesIcons.Dbms, KubernetesIcons.DbmsInvisible)

      else ->
        Pair(KubernetesIcons.ForwardPorts, KubernetesIcons.ForwardPortsInvisible)
    }

    // Use line-aware presentation
    return buildLineAwareInlayButton(
      editor = editor,
      linePointer = linePointer,
      icon = iconToUse,
      tooltip = hintText,
      text = null, // No text template since we use icons
      onClick = { e, _ -> hintAction(e) },
      offLineIcon = offlineIcon,
      onHoverListener = KubernetesInlayHoverUsageReporter(project, "pod-forward-ports.inlay.hover")
    )
  }

  private fun isSupportedMetatype(element: YAMLKeyValue): Boolean {
    // Both names come from the schema metadata attached to the key-value, not from the key text,
    // so a plain "port" key outside a ServicePort does not qualify.
    val typeName = element.k8sMetaType?.typeName
    val fieldName = element.valueK8sMetaTypeProxy?.field?.name

    // Show for container ports outside ephemeral containers and for service ports
    val isContainerPort = typeName == "io.k8s.api.core.v1.ContainerPort" &&
                          fieldName == "containerPort" &&
                          !isUnderEphemeralContainers(element)

    // Service ports skip the ephemeral container check, which only concerns container ports.
    val isServicePort = typeName == "io.k8s.api.core.v1.ServicePort" && fieldName == "port"

    return isContainerPort || isServicePort
  }

  private fun createAndShowPopup(editor: Editor, project: Project, actionGroup: DefaultActionGroup, e: MouseEvent) {
    // The data context supplies the editor and project that the popup's actions read.
    val dataContext = SimpleDataContext.builder()
      .add(CommonDataKeys.EDITOR, editor)
      .add(CommonDataKeys.PROJECT, project)
      .build()

    val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup, dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)

    // The popup opens at the mouse position on screen, next to the clicked inlay.
    popup.showInScreenCoordinates(editor.contentComponent, e.locationOnScreen)
  }

  /**
   * Only an active forwarding under a selected cluster gets an action; every other state shows the
   * standard popup with an empty action list.
   */
  private fun showContextMenu(event: MouseEvent,
                              editor: Editor,
                              apiModel: KubernetesApiModelInterface?,
                              activeForwarding: PortForwardingProcess?) {
    val actions = when {
      // Invalid context - no actions available
      apiModel == null -> emptyList<AnAction>()

      // Active port forwarding - show stop action (Forward ports is available via inlay hint click)
      activeForwarding != null && isActive(activeForwarding) -> {
        listOf<AnAction>(
          DumbAwareAction.create(KubernetesBundle.message("action.Kubernetes.StopPortForwarding.text")) { _: AnActionEvent ->
            logStopForwardingInlayAction(apiModel)
            // Stopping is launched on the model's coroutine scope, so the menu action returns at
            // once instead of waiting for the forwarding to end.
            apiModel.coroutineScope.launch {
              stopPortForwarding(apiModel, activeForwarding)
            }
          }
        )
      }

      // Valid context without active forwarding - no additional context menu actions
      else -> emptyList<AnAction>()
    }

    showStandardInlayPopup(editor, KEY, KubernetesBundle.message("KubernetesPortForwardingInlayProvider.provider.name"), event, actions)
  }
}
