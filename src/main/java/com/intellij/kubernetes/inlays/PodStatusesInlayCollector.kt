/*
 * Shows live cluster status as inlay hints in Kubernetes YAML: a status pill after a Pod's or
 * Job's metadata.name, and per-state pod counts after a Deployment's spec.replicas. Each value has
 * links to the service view and to logs. collect first waits for the YAML document to be turned
 * into a Kubernetes object, then asks the builders for a presentation. The builders get their data
 * from getOrStart*Deferred, which starts an async lookup against the currently selected cluster
 * and stores it in a ConcurrentHashMap. When a lookup completes, highlighting is restarted for the
 * file, so collect runs again and can now render the finished value. clearCaches marks every entry
 * as stale, so the next pass starts fresh lookups while the last finished result keeps being
 * shown.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.MenuOnClickPresentation
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.codeInsight.hints.presentation.WithAttributesPresentation
import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.KubernetesUsageTriggerCollector
import com.intellij.kubernetes.k8sMetaType
import com.intellij.kubernetes.valueK8sMetaTypeProxy
import com.intellij.kubernetes.getTopLevelMapping
import com.intellij.kubernetes.get
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.util.PodPhase
import com.intellij.kubernetes.util.PodStatus
import com.intellij.kubernetes.util.detectPodState
import com.intellij.kubernetes.view.nodes.workloads.KubernetesPodServiceViewContributorDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.V1Deployment
import io.kubernetes.client.openapi.models.V1Job
import io.kubernetes.client.openapi.models.V1Pod
import io.kubernetes.client.openapi.models.V1ReplicaSet
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLScalar
import java.awt.Cursor
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

/**
 * The collector instance owns both result caches, so they live as long as the instance does. Every
 * helper gets its data through the project's KubernetesInlayHintsService.
 */
internal class PodStatusesInlayCollector(private val project: Project) : InlayHintsCollector {

  /**
   * The API model is part of the key, so the same pod name in two clusters gets two separate cache
   * entries.
   */
  private data class StatusKey(
    val model: KubernetesApiModelInterface,
    val kind: String,
    val name: String,
    val namespace: String
  )

  /**
   * Groups the presentation factories for one editor. Builders create a fresh Ui on each call, and
   * none of them keeps it afterwards.
   */
  private data class Ui(val editor: Editor) {
    val factory = PresentationFactory(editor)
    val scale: ScaleAwarePresentationFactory = ScaleAwarePresentationFactory(editor, factory)

    /**
     * Chains the parts left to right, one scale.seq per step. It needs at least one part, because
     * first() throws on empty varargs.
     */
    fun seq(vararg parts: InlayPresentation): InlayPresentation {
      var acc = parts.first()
      for (i in 1 until parts.size) {
        acc = scale.seq(acc, parts[i])
      }
      return acc
    }

    /**
     * Adds the standard inlay-provider popup menu on click. If the editor has no project, p is
     * returned without a menu.
     */
    fun withDefaultContextMenu(p: InlayPresentation): InlayPresentation {
      val project = editor.project ?: return p
      val actions = InlayHintsUtils.getDefaultInlayHintsProviderPopupActions(KEY) { KubernetesPodStatusesInlayProvider().name }
      return MenuOnClickPresentation(p, project) { actions }
    }
  }

  /**
   * Holds a cache entry as a pair. new is the lookup currently started, if any; old is the
   * previous result kept for display. After clearCaches, new is null, which tells the getOrStart
   * methods to launch a fresh lookup.
   */
  private data class EvaluationState<T>(
    val new: Deferred<T>?,
    private val old: Deferred<T>?
  ) {
    /**
     * Because of this check, closestToCompletion always has at least one value to return.
     */
    init {
      require(new != null || old != null) {
        "At least one of 'new' or 'old' must be non-null"
      }
    }

    /**
     * Returns new once it has completed, otherwise old, otherwise new. For example, after a
     * refresh starts, new is still running and old has completed, so old is returned and the inlay
     * keeps its last value instead of disappearing until the refresh finishes.
     */
    val closestToCompletion: Deferred<T> get() = if (new != null && new.isCompleted) new else old ?: new ?: error("both new and old are null")
  }

  /**
   * isIssue is true only for FAILED and ERROR. It decides whether a Logs button is added and
   * whether the tooltip says "failed".
   */
  private enum class KubeStatus(val messageKey: String, val isIssue: Boolean) {
    RUNNING("KubernetesResourceStatusInlayProvider.running", isIssue = false),
    PENDING("KubernetesResourceStatusInlayProvider.pending", isIssue = false),
    SUCCEEDED("KubernetesResourceStatusInlayProvider.succeeded", isIssue = false),
    FAILED("KubernetesResourceStatusInlayProvider.failed", isIssue = true),
    ERROR("KubernetesResourceStatusInlayProvider.error", isIssue = true),
    TERMINATING("KubernetesResourceStatusInlayProvider.terminating", isIssue = false),
    UNKNOWN("KubernetesResourceStatusInlayProvider.unknown", isIssue = false);

    fun presentationText(): String = KubernetesBundle.message(messageKey)
    /**
     * Every constant maps to one of three colour keys. TERMINATING and UNKNOWN share the neutral
     * colour with PENDING.
     */
    fun toAttributesKey(): TextAttributesKey = when (this) {
      SUCCEEDED, RUNNING -> KubernetesInlayKeys.SUCCESS
      FAILED, ERROR -> KubernetesInlayKeys.ERROR
      PENDING, TERMINATING, UNKNOWN -> KubernetesInlayKeys.OTHER
    }

    companion object {
      /**
       * Matches exact, case-sensitive phase strings. Null or any other value, "Unknown" included,
       * becomes UNKNOWN.
       */
      fun fromPodPhase(phase: String?): KubeStatus = when (phase) {
        "Succeeded" -> SUCCEEDED
        "Running" -> RUNNING
        "Pending" -> PENDING
        "Failed" -> FAILED
        else -> UNKNOWN
      }
    }
  }

  /**
   * Each key maps to its in-flight or last finished lookup. A null status value means the resource
   * was not found or its kind is not handled.
   */
  private val statusCache = ConcurrentHashMap<StatusKey, EvaluationState<KubeStatus?>>()

  /**
   * The selector is part of the key, so editing matchLabels in the YAML starts a new count instead
   * of reusing the old one.
   */
  private data class DeploymentKey(
    val model: KubernetesApiModelInterface,
    val name: String?,
    val namespace: String?,
    val selector: Map<String, String>
  )

  /**
   * The first four fields are the destructured counts in buildDeploymentPresentation.
   * errorBreakdown counts error pods by the label of their detected status.
   */
  data class DeploymentStatus(var running: Int, var pending: Int, var terminating: Int, var error: Int, val errorBreakdown: MutableMap<String, Int>)
  private val deploymentCache = ConcurrentHashMap<DeploymentKey, EvaluationState<DeploymentStatus>>()

  private fun getCoroutineScope() = project.service<KubernetesInlayHintsService>().coroutineScope

  /**
   * Nothing is removed here. Each entry keeps only its closest-to-complete deferred as old, so the
   * next getOrStart call for that key launches a fresh lookup while the previous value stays
   * visible.
   */
  fun clearCaches() {
    statusCache.replaceAll { _, state -> EvaluationState(null, state.closestToCompletion) }
    deploymentCache.replaceAll { _, state -> EvaluationState(null, state.closestToCompletion) }
  }

  /**
   * Returns the deferred to display, which is not always the one just started. On the first call
   * with no prior entry, the new, still-running deferred is returned.
   */
  private fun getOrStartStatusDeferred(file: PsiFile, apiModel: KubernetesApiModelInterface, kind: String, name: String, namespace: String): Deferred<KubeStatus?> {
    val key = StatusKey(apiModel, kind, name, namespace)
    // The whole check-and-start runs inside compute, so two concurrent callers for the same key
    // never launch two computations; a "new" entry, finished or still running, is reused as is.
    return statusCache.compute(key) { key, prev ->
      if (prev?.new != null) {
        return@compute prev
      }

      val thisLogger = logger<KubernetesPodStatusesInlayProvider>()
      if (thisLogger.isDebugEnabled) thisLogger.debug("Computing status for ${key.kind} ${key.name} in ${key.namespace}")
      // Runs computeJobStatus or computePodStatus depending on kind. Any other kind, such as a
      // Deployment reached through its metadata.name, resolves to null, so no pill is drawn for
      // it.
      val deferred = project.service<KubernetesInlayHintsService>().trackableAsyncInlayComputation {
        when (kind) {
          "Job" -> computeJobStatus(apiModel, key.name, key.namespace)
          "Pod" -> computePodStatus(apiModel, key.name, key.namespace)
          else -> null
        }
      }
      // This runs on any completion, including failure or cancellation. Restarting the daemon
      // makes collect run again, and by then closestToCompletion returns the finished new
      // deferred.
      deferred.invokeOnCompletion {
        getCoroutineScope().launch(Dispatchers.EDT) {
          // re-run highlighting so the finished status gets rendered
          DaemonCodeAnalyzer.getInstance(file.project).restart(file)
        }
      }
      // prev's closest value becomes old, so a finished earlier status stays on screen while this
      // lookup runs.
      EvaluationState(deferred, prev?.closestToCompletion)
    }!!.closestToCompletion
  }

  /**
   * Works the same way as getOrStartStatusDeferred, but the key is built from the deployment's
   * name, namespace and selector. Either name or namespace may be null in the key.
   */
  private fun getOrStartDeploymentCountsDeferred(file: PsiFile, apiModel: KubernetesApiModelInterface, deployment: V1Deployment): Deferred<DeploymentStatus> {
    val name = deployment.metadata?.name
    val namespace = deployment.metadata?.namespace
    val selector = deployment.spec?.selector?.matchLabels.orEmpty()
    val key = DeploymentKey(apiModel, name, namespace, selector)
    return deploymentCache.compute(key) { _, prev ->
      if (prev?.new != null) {
        return@compute prev
      }

      val deferred = project.service<KubernetesInlayHintsService>().trackableAsyncInlayComputation {
        computeDeploymentCounts(apiModel, deployment)
      }
      deferred.invokeOnCompletion {
        getCoroutineScope().launch(Dispatchers.EDT) {
          // re-run highlighting so the finished counts get rendered
          DaemonCodeAnalyzer.getInstance(file.project).restart(file)
        }
      }
      EvaluationState(deferred, prev?.closestToCompletion)
    }!!.closestToCompletion
  }

  /**
   * The Deferred is cached on the YAMLDocument and rebuilt only when that document changes, so
   * repeated collect calls for the same document share a single load.
   */
  private fun getCachedKubernetesObject(document: YAMLDocument, project: Project): Deferred<KubernetesObject?> {
    val manager = CachedValuesManager.getManager(project)
    return manager.getCachedValue(document) {
      val deferred = project.service<KubernetesInlayHintsService>().trackableAsyncInlayComputation {
        loadCachedKubernetesObject(document, project)
      }
      CachedValueProvider.Result.create(deferred, document)
    }
  }

  /**
   * Always returns true, so the hints pass continues to the next element. Each early return only
   * skips this element.
   */
  override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
    val project = editor.project ?: return true
    val kvElement = element as? YAMLKeyValue ?: return true
    val valueScalar = kvElement.value as? YAMLScalar ?: return true

    // Checks the cheap PSI conditions first, so the Kubernetes object is only loaded for the two
    // supported fields.
    if (!kvElement.isSupportedMetatype()) {
      return true
    }

    val metaTypeName = kvElement.k8sMetaType?.typeName
    val fieldName = kvElement.valueK8sMetaTypeProxy?.field?.name
    // Field detection goes by the schema type name and the field name, not by the YAML key text.
    val isMetadataNameField = metaTypeName == "io.k8s.apimachinery.pkg.apis.meta.v1.ObjectMeta" && fieldName == "name"
    val isDeploymentReplicasField = metaTypeName == "io.k8s.api.apps.v1.DeploymentSpec" && fieldName == "replicas"

    val document = PsiTreeUtil.getParentOfType(kvElement, YAMLDocument::class.java) ?: return true
    val deferredK8sObjectOrNull = getCachedKubernetesObject(document, project)
    // Until the object has loaded, no inlay is drawn. A later highlighting pass will find the
    // completed deferred.
    if (!deferredK8sObjectOrNull.isCompleted) {
      if (logger<KubernetesPodStatusesInlayProvider>().isDebugEnabled) logger<KubernetesPodStatusesInlayProvider>().debug("Not providing inlay, because waiting for kubernetes object for ${document.textOffset}")
      return true
    }
    val kubernetesObject = deferredK8sObjectOrNull.getCompleted() ?: return true
    val kind = kubernetesObject.kind ?: return true

    if (logger<KubernetesPodStatusesInlayProvider>().isDebugEnabled) logger<KubernetesPodStatusesInlayProvider>().debug("Computing presentation for $kind inlay at ${document.textOffset}")

    // A metadata.name field goes to the pod/job builder for any kind. A replicas field is only
    // handled when the object is really a Deployment.
    val presentation = when {
      isMetadataNameField -> buildPodOrJobPresentation(editor, kvElement.containingFile, kind, kubernetesObject)
      isDeploymentReplicasField && kind == "Deployment" -> {
        val deployment = kubernetesObject as? V1Deployment ?: return true
        buildDeploymentPresentation(editor, kvElement.containingFile, deployment)
      }
      else -> return true
    } ?: return true

    if (logger<KubernetesPodStatusesInlayProvider>().isDebugEnabled) logger<KubernetesPodStatusesInlayProvider>().debug("Adding presentation for $kind inlay at ${document.textOffset}")
    // The inlay is anchored just after the value scalar, so it follows the name or replica number
    // on the same line.
    sink.addInlineElement(valueScalar.textRange.endOffset, true, presentation, true)
    return true
  }

  /**
   * Opening the view is launched on the service's coroutine scope, so a click handler returns at
   * once. The optional predicate picks which pod entry to find.
   */
  private fun openPodsServiceView(
    project: Project,
    apiModel: KubernetesApiModelInterface,
    findDescriptor: ((KubernetesPodServiceViewContributorDescriptor) -> Boolean)? = null,
  ) {
    getCoroutineScope().launch {
      showPodsServiceView(project, findDescriptor, apiModel)
    }
  }

  private fun openPodsLogs(apiModel: KubernetesApiModelInterface, podFilter: suspend (List<V1Pod>) -> List<V1Pod>) {
    getCoroutineScope().launch {
      showPodsLogs(apiModel, podFilter)
    }
  }
  /**
   * A pod belongs to the job when its "job-name" label equals the job name. A pod with no
   * namespace counts as "default".
   */
  private fun openJobPodsLogs(apiModel: KubernetesApiModelInterface, jobName: String, namespace: String) = openPodsLogs(apiModel) { pods ->
    pods.filter { (it.metadata?.namespace ?: "default") == namespace && it.metadata?.labels?.get("job-name") == jobName }
  }
  /**
   * Matches the single pod by exact name and by namespace, with "default" used when the namespace
   * is missing.
   */
  private fun openPodLogs(apiModel: KubernetesApiModelInterface, name: String, namespace: String) = openPodsLogs(apiModel) { pods ->
    pods.filter { it.metadata?.name == name && (it.metadata?.namespace ?: "default") == namespace }
  }
  /**
   * Falls back to the cluster model's namespace when the manifest has none. Without a deployment
   * name, no logs are opened.
   */
  private fun openDeploymentPodsLogs(apiModel: KubernetesApiModelInterface, deployment: V1Deployment) {
    val depName = deployment.metadata?.name ?: return
    val ns = deployment.metadata?.namespace ?: apiModel.namespace
    val selector = deployment.spec?.selector?.matchLabels.orEmpty()
    openPodsLogs(apiModel) { pods ->
      val (rsUids, depUid) = getOwnedReplicaSetUidsAndDeploymentUid(apiModel, depName, ns)
      // Filter pods that are either owned by one of the deployment's ReplicaSets (matching namespace),
      // or directly owned by the Deployment (edge), or match selector when no owner refs are present.
      pods.filter {
        // Pods with no namespace count as "default", which is not always the same as
        // apiModel.namespace used for ns.
        val podNs = it.metadata?.namespace ?: "default"
        if (podNs != ns) return@filter false

        val owners = it.metadata?.ownerReferences.orEmpty()
        // An owner reference matches only with a non-null uid that appears in the deployment's
        // ReplicaSet uid set.
        val byRs = owners.any { ref -> ref.kind == "ReplicaSet" && ref.uid != null && rsUids.contains(ref.uid) }
        val byDep = depUid != null && owners.any { ref -> ref.kind == "Deployment" && ref.uid == depUid }
        if (byRs || byDep) return@filter true

        // Label matching is used only when the deployment was not found at all, so the set is
        // empty and depUid is null. Even then, only pods without any owner reference qualify.
        val needFallback = rsUids.isEmpty() && depUid == null
        if (needFallback) {
          val labels = it.metadata?.labels.orEmpty()
          return@filter labelsMatch(labels, selector) && owners.isEmpty()
        }
        false
      }
    }
  }

  /**
   * A spec.replicas field counts as supported for any kind at this point; collect later requires a
   * Deployment. A metadata.name field is supported only when the top-level "kind" scalar is Pod,
   * Job or Deployment.
   */
  private fun YAMLKeyValue.isSupportedMetatype(): Boolean {
    val metaName = this.k8sMetaType?.typeName
    val valueFieldName = this.valueK8sMetaTypeProxy?.field?.name
    val isDeploymentReplicasField = metaName == "io.k8s.api.apps.v1.DeploymentSpec" && valueFieldName == "replicas"
    if (isDeploymentReplicasField) return true

    val isMetadataNameField = metaName == "io.k8s.apimachinery.pkg.apis.meta.v1.ObjectMeta" && valueFieldName == "name"
    if (!isMetadataNameField) return false

    val topLevelMapping = this.getTopLevelMapping()
    val kindOk = topLevelMapping?.let { mapping ->
      val kind = mapping["kind"]?.let { (it as? YAMLScalar)?.textValue }
      kind == "Pod" || kind == "Job" || kind == "Deployment"
    } == true
    return kindOk
  }

  /**
   * Only the cluster marked as current is used. If none is marked, every builder returns null and
   * no inlay appears.
   */
  private fun currentApiModel(project: Project): KubernetesApiModelInterface? =
    KubernetesApiProvider.getInstance(project).apiModels.firstOrNull { it.isSelectedAsCurrentCluster }

  /**
   * Returns null when the manifest has no name. A missing namespace is taken from the cluster
   * model.
   */
  private fun resourceNameAndNamespace(obj: KubernetesObject, apiModel: KubernetesApiModelInterface): Pair<String, String>? {
    val name = obj.metadata?.name ?: return null
    val namespace = obj.metadata?.namespace ?: apiModel.namespace
    return name to namespace
  }

  /**
   * Every selector entry must be present with an equal value. An empty selector matches any
   * labels, so buildDeploymentPresentation rejects an empty selector before counting starts.
   */
  private fun labelsMatch(labels: Map<String, String>, selector: Map<String, String>): Boolean {
    return selector.all { (key, value) -> labels[key] == value }
  }

  /**
   * Returns the uids of the ReplicaSets owned by the named deployment, together with the
   * deployment's own uid. If the deployment is not in the list, both are empty, and that is what
   * triggers label matching in the callers.
   */
  private suspend fun getOwnedReplicaSetUidsAndDeploymentUid(
    apiModel: KubernetesApiModelInterface,
    deploymentName: String,
    namespace: String,
  ): Pair<Set<String>, String?> {
    val deploymentWatcher = apiModel.getResource<V1Deployment>(KubernetesEntity.Deployment)
    val deployments = deploymentWatcher.getValueOrEmptyList()
    val deployment = deployments.findByNameAndNamespace(deploymentName, namespace) ?: return emptySet<String>() to null
    val depUid = deployment.metadata?.uid

    val rsWatcher = apiModel.getResource<V1ReplicaSet>(KubernetesEntity.ReplicaSet)
    val rsList = rsWatcher.getValueOrEmptyList()
    // A ReplicaSet is owned when a Deployment owner reference matches either the deployment uid or
    // the deployment name. Name alone is enough, even when the uids differ.
    val rsUids = rsList.asSequence()
      .filter { (it.metadata?.namespace ?: "default") == namespace }
      .filter { rs ->
        rs.metadata?.ownerReferences.orEmpty().any { owner ->
          owner.kind == "Deployment" && ((depUid != null && owner.uid == depUid) || owner.name == deploymentName)
        }
      }
      .mapNotNull { it.metadata?.uid }
      .toSet()
    return rsUids to depUid
  }

  /**
   * Returns the first match. A resource without a namespace is compared as "default".
   */
  private fun <T : KubernetesObject> List<T>.findByNameAndNamespace(name: String, namespace: String): T? {
    return this.firstOrNull { it.metadata?.name == name && ((it.metadata?.namespace ?: "default") == namespace) }
  }

  /**
   * A deletion timestamp marks the object as being deleted, whatever its phase says.
   */
  private fun KubernetesObject.isTerminating(): Boolean = this.metadata?.deletionTimestamp != null

  private fun V1Pod.podHasIssues(): Boolean {
    val state = this.detectPodState()
    // Any pod status other than OK counts as an issue even when the phase is Running.
    return state.podPhase == PodPhase.FAILED || state.podStatus != PodStatus.OK
  }

  /**
   * The checks run in order of precedence: deletion wins, then any detected issue gives ERROR, and
   * only then is the phase used. Returns null when the pod is not in the cluster's list, so no
   * pill is shown.
   */
  private suspend fun computePodStatus(apiModel: KubernetesApiModelInterface, name: String, namespace: String): KubeStatus? {
    val podWatcher = apiModel.getResource<V1Pod>(KubernetesEntity.Pod)
    val pods = podWatcher.getValueOrEmptyList()
    val pod = pods.findByNameAndNamespace(name, namespace) ?: return null
    if (pod.isTerminating()) return KubeStatus.TERMINATING
    return if (pod.podHasIssues()) KubeStatus.ERROR else KubeStatus.fromPodPhase(pod.status?.phase)
  }

  private suspend fun computeJobStatus(apiModel: KubernetesApiModelInterface, name: String, namespace: String): KubeStatus? {
    val jobWatcher = apiModel.getResource<V1Job>(KubernetesEntity.Job)
    val jobs = jobWatcher.getValueOrEmptyList()
    val job = jobs.findByNameAndNamespace(name, namespace) ?: return null

    if (job.isTerminating()) return KubeStatus.TERMINATING

    val status = job.status
    val conditions = status?.conditions.orEmpty()
    // A condition counts only when its status is "true", compared without regard to case. Failed
    // is checked before Complete, so it wins if both are set.
    val failed = conditions.any { it.type == "Failed" && it.status.equals("true", ignoreCase = true) }
    val complete = conditions.any { it.type == "Complete" && it.status.equals("true", ignoreCase = true) }

    return when {
      failed -> KubeStatus.FAILED
      complete -> KubeStatus.SUCCEEDED
      else -> {
        // Fallback: inspect counters
        val failedPods = status?.failed ?: 0
        val succeededPods = status?.succeeded ?: 0
        val activePods = status?.active ?: 0
        // This is used when no condition is set, and the counters are checked in order. For
        // example, failed=1 and succeeded=3 gives FAILED, active=2 alone gives RUNNING, and all
        // counters null or zero gives PENDING.
        when {
          failedPods > 0 -> KubeStatus.FAILED
          succeededPods > 0 -> KubeStatus.SUCCEEDED
          activePods > 0 -> KubeStatus.RUNNING
          else -> KubeStatus.PENDING
        }
      }
    }
  }

  /**
   * Picks out the deployment's pods with the same ownership rules as openDeploymentPodsLogs, then
   * puts each pod into at most one bucket. A deletion timestamp comes first, then a detected
   * issue, then the phase.
   */
  private suspend fun computeDeploymentCounts(apiModel: KubernetesApiModelInterface, deployment: V1Deployment): DeploymentStatus {
    val startTime = System.currentTimeMillis()
    // A manifest without a name gets all-zero counts, which buildDeploymentPresentation turns into
    // no inlay.
    val name = deployment.metadata?.name ?: return DeploymentStatus(0, 0, 0, 0, mutableMapOf())
    val namespace = deployment.metadata?.namespace ?: apiModel.namespace
    val selector = deployment.spec?.selector?.matchLabels.orEmpty()
    val (rsUids, depUid) = getOwnedReplicaSetUidsAndDeploymentUid(apiModel, name, namespace)
    val needFallback = rsUids.isEmpty() && depUid == null

    var running = 0
    var pending = 0
    var terminating = 0
    var error = 0
    val errorBreakdown = mutableMapOf<String, Int>()

    val podWatcher = apiModel.getResource<V1Pod>(KubernetesEntity.Pod)
    val pods = podWatcher.getValueOrEmptyList()
    for (pod in pods) {
      val podNs = pod.metadata?.namespace ?: "default"
      if (podNs != namespace) continue
      val owners = pod.metadata?.ownerReferences.orEmpty()
      val byRs = owners.any { ref -> ref.kind == "ReplicaSet" && ref.uid != null && rsUids.contains(ref.uid) }
      val byDep = depUid != null && owners.any { ref -> ref.kind == "Deployment" && ref.uid == depUid }
      // For example, a pod owned by one of the deployment's ReplicaSets is included. A pod owned
      // by something else is left out, even if its labels match.
      val include = when {
        byRs || byDep -> true
        needFallback && owners.isEmpty() -> labelsMatch(pod.metadata?.labels.orEmpty(), selector)
        else -> false
      }
      if (!include) continue

      if (pod.metadata?.deletionTimestamp != null) {
        terminating++
        continue
      }
      val podState = pod.detectPodState()
      // An issue counts as an error even when the phase is Running, and its status label is
      // tallied in errorBreakdown. For example, two pods with the same issue label give a count of
      // 2 under that label.
      if (podState.podPhase == PodPhase.FAILED || podState.podStatus != PodStatus.OK) {
        error++
        errorBreakdown[podState.podStatus.label] = (errorBreakdown[podState.podStatus.label] ?: 0) + 1
        continue
      }
      // Succeeded or unknown phases land in no bucket, so they add nothing to any pill.
      when (pod.status?.phase) {
        "Running" -> running++
        "Pending" -> pending++
        "Failed" -> error++
        else -> {}
      }
    }
    val elapsed = System.currentTimeMillis() - startTime
    val thisLogger = logger<KubernetesPodStatusesInlayProvider>()
    if (thisLogger.isDebugEnabled) thisLogger.debug("Deployment ${deployment.metadata?.name} has $running running, $pending pending, $terminating terminating, $error errors (computed in ${elapsed}ms)")
    return DeploymentStatus(running, pending, terminating, error, errorBreakdown)
  }

  /**
   * Marks the presentation as default-styled, which colours it through the given attributes key.
   */
  private fun asK8sInlay(editor: Editor, basePresentation: InlayPresentation, attributesKey: TextAttributesKey): InlayPresentation {
    return WithAttributesPresentation(basePresentation, attributesKey, editor, WithAttributesPresentation.AttributesFlags().withIsDefault(true))
  }

  /**
   * Draws a hyperlink-coloured text label, 6 scaled pixels to the right of the pill it follows. A
   * left click runs onClick, the cursor turns into a hand on hover, and the standard context menu
   * is attached.
   */
  private fun buildLogsButtonPresentation(editor: Editor, label: String, onClick: () -> Unit): InlayPresentation {
    val ui = Ui(editor)
    val textMetrics = InlayHintsUtils.getTextMetricStorage(editor)
    val textBase = TextInlayPresentation(textMetrics, true, label)
    val fontBaseline = textMetrics.getFontMetrics(true).fontBaseline
    // Shifts the text down so its baseline lines up with the editor's text. The value is clamped
    // to 0 when the inlay font's baseline is lower.
    val textInset = maxOf(0, editor.ascent - fontBaseline)
    val positioned = InsetPresentation(textBase, left = 0, right = 0, top = textInset, down = 1)
    val padded = ui.scale.inset(positioned, left = 6, right = 0, top = 0, down = 0)
    val anchored = WithAttributesPresentation(padded, EditorColors.REFERENCE_HYPERLINK_COLOR, editor, WithAttributesPresentation.AttributesFlags().withSkipEffects(true))
    val clickable = ui.factory.onClick(anchored, MouseButton.Left) { _, _ -> onClick() }
    val withCursor = ui.factory.withCursorOnHover(clickable, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
    return ui.withDefaultContextMenu(withCursor)
  }

  /**
   * The wrapping order decides the layers: padding, a rounded 8x8 background, vertical centring
   * and colours, then the optional tooltip, then a hover-link click. The context menu and hover
   * usage reporting wrap everything.
   */
  private fun buildPillFromContent(
    editor: Editor,
    content: InlayPresentation,
    attributesKey: TextAttributesKey,
    onClick: (() -> Unit)? = null,
    tooltip: String? = null,
  ): InlayPresentation {
    val ui = Ui(editor)
    val boxedContent = ui.scale.inset(content, left = 7, right = 7, top = 0, down = 0)
    val pill = RoundWithBackgroundPresentation(boxedContent, 8, 8)
    val aligned = ui.scale.lineCentered(pill)
    var p: InlayPresentation = asK8sInlay(editor, aligned, attributesKey)
    tooltip?.let {
      p = ui.factory.withTooltip(it, p)
    }
    // Without onClick, no hover link is added and the pill is not clickable.
    val clickable = onClick?.let { click -> ui.factory.referenceOnHover(p) { _, _ -> click() } } ?: p
    val withContextMenu = ui.withDefaultContextMenu(clickable)
    return ui.factory.onHover(withContextMenu, KubernetesInlayHoverUsageReporter(editor.project, "pod-status.inlay.hover"))
  }

  /**
   * Pads the text so it fills exactly one editor line. For example, ascent 14, baseline 12, line
   * height 20 and font height 15 give top 2 and down 3, and 2+15+3 equals 20.
   */
  private fun buildStatusPill(
    editor: Editor,
    text: String,
    attributesKey: TextAttributesKey,
    onClick: (() -> Unit)? = null,
    tooltip: String? = null,
  ): InlayPresentation {
    val ui = Ui(editor)
    val textMetrics = InlayHintsUtils.getTextMetricStorage(editor)
    val fm = textMetrics.getFontMetrics(true)
    val top = maxOf(0, editor.ascent - fm.fontBaseline)
    val down = maxOf(0, editor.lineHeight - top - fm.fontHeight)
    val content = InsetPresentation(TextInlayPresentation(textMetrics, true, text), left = 0, right = 0, top = top, down = down)
    return buildPillFromContent(editor, content, attributesKey, onClick, tooltip)
  }

  /**
   * Uses the same vertical padding as buildStatusPill, with the icon centred on the line and the
   * number 3 pixels to its right.
   */
  private fun buildIconNumberPill(
    editor: Editor,
    icon: Icon,
    number: Int,
    attributesKey: TextAttributesKey,
    onClick: (() -> Unit)? = null,
    tooltip: String? = null,
  ): InlayPresentation {
    val ui = Ui(editor)
    val textMetrics = InlayHintsUtils.getTextMetricStorage(editor)
    val fm = textMetrics.getFontMetrics(true)
    val top = maxOf(0, editor.ascent - fm.fontBaseline)
    val down = maxOf(0, editor.lineHeight - top - fm.fontHeight)
    val numberPresentation = InsetPresentation(TextInlayPresentation(textMetrics, true, number.toString()), left = 3, right = 0, top = top, down = down)
    val iconPresentation = ui.scale.lineCentered(ui.factory.icon(icon))
    val content = ui.seq(iconPresentation, numberPresentation)
    return buildPillFromContent(editor, content, attributesKey, onClick, tooltip)
  }

  /**
   * Returns null while the status is still being looked up, or when there is no current cluster,
   * no name, or no status, so the inlay only appears after a later pass.
   */
  private fun buildPodOrJobPresentation(editor: Editor, file: PsiFile, kind: String, obj: KubernetesObject): InlayPresentation? {
    val project = file.project
    val apiModel = currentApiModel(project) ?: return null
    val (name, namespace) = resourceNameAndNamespace(obj, apiModel) ?: return null

    val deferred = getOrStartStatusDeferred(file, apiModel, kind, name, namespace)
    if (!deferred.isCompleted) return null
    val status = deferred.getCompleted() ?: return null
    val text = status.presentationText()
    // Both issue states, FAILED and ERROR, read "failed" in the tooltip. For example, a running
    // pod reads "The pod is <running text>".
    val tooltipStatus = if (status.isIssue) KubernetesBundle.message("KubernetesResourceStatusInlayProvider.failed").lowercase() else text.lowercase()
    val tooltip = "The ${kind.lowercase()} is $tooltipStatus"
    val attributesKey = status.toAttributesKey()
    // Clicking a pod pill opens the service view at that pod, matched by name and namespace.
    // Clicking a job pill opens it at a pod whose job-name label equals the job name.
    val openList: (() -> Unit)? = when (kind) {
      "Pod" -> ({
        KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-service-view.clicked")
        openPodsServiceView(file.project, apiModel) { it.resource.metadata?.name == name && (it.resource.metadata?.namespace ?: "default") == namespace }
      })

      "Job" -> ({
        KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-service-view.clicked")
        openPodsServiceView(file.project, apiModel) {
          val pod = it.resource
          val podNs = pod.metadata?.namespace ?: "default"
          val job = pod.metadata?.labels?.get("job-name")
          podNs == namespace && job == name
        }
      })

      else -> null
    }

    val statusPill = buildStatusPill(editor, text, attributesKey, openList, tooltip)
    // Only issue states get a Logs button next to the pill.
    if (!status.isIssue) return statusPill

    val logsLabel = KubernetesBundle.message("KubernetesResourceStatusInlayProvider.open.logs")
    val logsOnClick: () -> Unit = when (kind) {
      "Pod" -> ({
        KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-logs.clicked")
        openPodLogs(apiModel, name, namespace)
      })

      "Job" -> ({
        KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-logs.clicked")
        openJobPodsLogs(apiModel, name, namespace)
      })

      else -> return statusPill
    }
    val logsButton = buildLogsButtonPresentation(editor, logsLabel, logsOnClick)
    val ui = Ui(editor)
    return ui.seq(statusPill, logsButton)
  }

  /**
   * Returns null for an empty matchLabels selector, while the counts are still being computed, or
   * when every count is zero.
   */
  private fun buildDeploymentPresentation(editor: Editor, file: PsiFile, deployment: V1Deployment): InlayPresentation? {
    val apiModel = currentApiModel(file.project) ?: return null
    val selector = deployment.spec?.selector?.matchLabels.orEmpty()
    if (selector.isEmpty()) return null

    val deferred = getOrStartDeploymentCountsDeferred(file, apiModel, deployment)
    if (!deferred.isCompleted) {
      return null
    }

    val (running, pending, terminating, error) = deferred.getCompleted()
    val thisLogger = logger<KubernetesPodStatusesInlayProvider>()
    if (thisLogger.isDebugEnabled) thisLogger.debug("rendering Deployment ${deployment.metadata?.name} with $running running, $pending pending, $terminating terminating, $error errors")

    fun countTooltip(number: Int, allSame: Boolean, text: String): String =
      if (allSame) "All pods are $text"
      else "$number pods are $text"

    val runningText = KubeStatus.RUNNING.presentationText().lowercase()
    val pendingText = KubeStatus.PENDING.presentationText().lowercase()
    val terminatingText = KubeStatus.TERMINATING.presentationText().lowercase()
    val failedText = KubeStatus.FAILED.presentationText().lowercase()
    // This is true when exactly one category is non-zero. For example, 3 running and nothing else
    // gives "All pods are …", while 2 running and 1 error gives "2 pods are …".
    val allSame = listOf(running, pending, terminating, error).count { it > 0 } == 1
    val openPodsList: () -> Unit = {
      KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-service-view.clicked")
      openPodsServiceView(file.project, apiModel)
    }

    val parts = mutableListOf<InlayPresentation>()

    if (running > 0) {
      parts += buildIconNumberPill(
        editor,
        KubernetesIcons.Succeeded,
        running,
        KubeStatus.RUNNING.toAttributesKey(),
        onClick = openPodsList,
        tooltip = countTooltip(running, allSame, runningText)
      )
    }
    if (pending > 0) {
      parts += buildIconNumberPill(
        editor,
        KubernetesIcons.ToolWindowTimer, pending,
        KubeStatus.PENDING.toAttributesKey(),
        onClick = openPodsList,
        tooltip = countTooltip(pending, allSame, pendingText)
      )
    }
    if (terminating > 0) {
      parts += buildIconNumberPill(
        editor,
        KubernetesIcons.Close,
        terminating,
        KubeStatus.TERMINATING.toAttributesKey(),
        onClick = openPodsList,
        tooltip = countTooltip(terminating, allSame, terminatingText)
      )
    }
    if (error > 0) {
      // When a breakdown exists, the tooltip lists it sorted by count, highest first, then by
      // label. For example, {A=1, B=2} becomes "2 B" then "1 A" on separate lines.
      val tooltip = if (deferred.getCompleted().errorBreakdown.isEmpty()) {
        countTooltip(error, allSame, failedText)
      } else {
        deferred.getCompleted().errorBreakdown.entries.sortedWith(compareByDescending<MutableMap.MutableEntry<String, Int>> { it.value }.thenBy { it.key }).joinToString(separator = "\n") { (k, v) ->
          "$v $k"
        }
      }

      parts += buildIconNumberPill(
        editor,
        KubernetesIcons.Failed,
        error,
        KubeStatus.FAILED.toAttributesKey(),
        onClick = openPodsList,
        tooltip = tooltip
      )
      // A deployment with error pods also gets a Logs button, which opens logs for the pods this
      // deployment owns.
      val logsLabel = KubernetesBundle.message("KubernetesResourceStatusInlayProvider.open.logs")
      parts += buildLogsButtonPresentation(editor, logsLabel) {
        KubernetesUsageTriggerCollector.ACTION_TRIGGERED_EVENT.log(file.project, "pod-status.inlay.open-logs.clicked")
        openDeploymentPodsLogs(apiModel, deployment)
      }
    }
    // A single part is returned as it is. Otherwise each later part is placed 6 scaled pixels
    // after the previous one.
    if (parts.isEmpty()) return null
    if (parts.size == 1) return parts.first()
    val ui = Ui(editor)
    var acc: InlayPresentation = parts.first()
    for (i in 1 until parts.size) {
      acc = ui.scale.seq(acc, ui.scale.inset(parts[i], left = 6, right = 0, top = 0, down = 0))
    }
    return acc
  }
}
