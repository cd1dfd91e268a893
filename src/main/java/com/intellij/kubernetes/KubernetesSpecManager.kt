/*
 * Keeps Kubernetes schema files on disk for the editor: the core API OpenAPI spec, CRD specs and
 * internal specs. Each kind is held as a lazy Deferred inside a MutableStateFlow, so it is
 * computed on first await and replaced only when a caller forces a reload or the held job was
 * cancelled. Files come from three sources: bundled class-loader resources copied into a cache
 * under the IDE system directory, the connected cluster (trusted projects with the setting on),
 * and http(s) URLs downloaded to md5-named files. A VFS listener resets the project's
 * KubernetesModelProvider when a path in its tracked set changes; that set is filled from outside
 * through updateTrackedPaths.
 */
package com.intellij.kubernetes

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.config.KubernetesIdeSettings
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.model.DEFAULT_K8S_VERSION
import com.intellij.kubernetes.model.EMBEDDED_CRD_SPECS
import com.intellij.kubernetes.model.EMBEDDED_SPEC_VERSIONS
import com.intellij.kubernetes.model.INTERNAL_SPECS
import com.intellij.kubernetes.splitApi.KubernetesApiProviderProxy
import com.intellij.kubernetes.view.vfs.sanitizeFileName
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.Urls
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.createDirectories
import com.intellij.util.io.outputStream
import com.intellij.util.io.URLUtil
import io.kubernetes.client.openapi.models.V1CustomResourceDefinition
import io.kubernetes.client.util.Yaml
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One instance per project. The injected scope cs owns every load job, and dispose has nothing to
 * release because the message-bus connection is parented to this Disposable.
 */
@Service(PROJECT)
class KubernetesSpecManager(private val project: Project, private val cs: CoroutineScope) : Disposable {

  /**
   * Selects what loadSpecFromCluster fetches: the raw /openapi/v2 document or the list of
   * CustomResourceDefinitions.
   */
  private enum class KubernetesSpecType {
    API, CRD
  }

  /**
   * Cache layout under <system>/kubernetes/specs: api, crd/embedded, crd/external and internal.
   * Cluster downloads go into sibling folders named by the md5 of the sanitized context name.
   */
  private val specCachePath: Path = PathManager.getSystemDir().resolve("kubernetes").resolve("specs")
  private val apiCachePath: Path = specCachePath.resolve("api")
  private val crdCachePath: Path = specCachePath.resolve("crd")
  internal val crdCacheEmbeddedPath: Path = crdCachePath.resolve("embedded")
  private val crdCacheExternalPath: Path = crdCachePath.resolve("external")
  internal val internalCachePath: Path = specCachePath.resolve("internal")

  /**
   * Class-loader resource roots; reloadEmbeddedSpecs appends version and file names to them.
   */
  private val apiSpecResourceFolder = "com/intellij/kubernetes/schemas"
  private val crdSpecResourceFolder = "com/intellij/kubernetes/crd"
  private val internalSpecResourceFolder = "api-spec/common"

  /**
   * Each state starts as a not-yet-started lazy Deferred, so building the service does no I/O.
   * Because nothing runs until the first await, later fields such as allowRedirects are already
   * set when a load reads them.
   */
  private val apiSpecState = MutableStateFlow(findOrLoadApiSpec())
  private val crdSpecState = MutableStateFlow(findOrLoadCrdSpecs())
  private val internalSpecState = MutableStateFlow(findOrLoadInternalSpecs())

  /**
   * Internal so other code can set which paths trigger a model reset.
   */
  internal val specModificationListener = SpecModificationListener(project)

  /**
   * Read once when the service is created, so changing the registry key afterwards does not affect
   * downloads.
   */
  private val allowRedirects = Registry.`is`("kubernetes.spec.manager.allow.redirects")

  /**
   * VFS_CHANGES_BG delivers events off the EDT. connect(this) ends the subscription when the
   * service is disposed.
   */
  init {
    project.messageBus.connect(this)
      .subscribe(VirtualFileManager.VFS_CHANGES_BG, specModificationListener)
  }

  /**
   * Returns the cached result. forceReload = true discards it and starts a fresh search.
   */
  suspend fun getApiSpecFilePath(forceReload: Boolean = false): Path? {
    return awaitOrReload(apiSpecState, forceReload, ::findOrLoadApiSpec)
  }

  suspend fun getCrdSpecFilePaths(forceReload: Boolean = false): List<Path>? {
    return awaitOrReload(crdSpecState, forceReload, ::findOrLoadCrdSpecs)
  }

  suspend fun getInternalSpecFilePaths(forceReload: Boolean = false): List<Path>? {
    return awaitOrReload(internalSpecState, forceReload, ::findOrLoadInternalSpecs)
  }

  /**
   * Fast path: await the current job unless a reload is forced or the job was cancelled. Otherwise
   * the loop cancels the current job, builds a new lazy one and installs it with compareAndSet.
   * Example: callers A and B both read D0. A installs D1. B's compareAndSet(D0, D2) fails, so B
   * loops, cancels D1 and installs its own job, and the later caller wins. Callers still awaiting
   * a cancelled job get a CancellationException.
   */
  private suspend fun <T> awaitOrReload(
    stateFlow: MutableStateFlow<Deferred<T?>>,
    forceReload: Boolean,
    updateFunc: () -> Deferred<T?>
  ): T? {
    val deferred = stateFlow.value
    if (!forceReload && !deferred.isCancelled) {
      return deferred.await()
    }
    while (true) {
      val prevValue = stateFlow.value
      prevValue.cancel()
      val nextValue = updateFunc()
      if (stateFlow.compareAndSet(prevValue, nextValue)) {
        return stateFlow.value.await()
      }
    }
  }

  /**
   * Prefers the cluster's spec when the project is trusted and getSpecFromCluster is set.
   * Otherwise it uses the bundled spec for the configured version; a version not in
   * EMBEDDED_SPEC_VERSIONS maps to DEFAULT_K8S_VERSION.
   */
  internal fun findOrLoadApiSpec(): Deferred<Path?> = cs.async(start = CoroutineStart.LAZY) {
    val projectSettings = project.service<KubernetesProjectSettings>()
    val shouldLoadFromCluster = projectSettings.state.getSpecFromCluster
    val logger = logger<KubernetesSpecManager>()
    if (!project.isTrusted()) {
      logger.info("Project is not trusted, skipping loading API spec from cluster")
    } else if (shouldLoadFromCluster) {
      val clusterSpecFile = loadSpecFromCluster(KubernetesSpecType.API)
      if (clusterSpecFile != null) return@async clusterSpecFile
      logger.info("Failed to load API spec from cluster. Falling back to embedded specs")
    }

    val apiVersion = projectSettings.apiVersion
    val currentApiVersion = if (apiVersion in EMBEDDED_SPEC_VERSIONS) apiVersion else DEFAULT_K8S_VERSION
    val embeddedSpecPath = apiCachePath.resolve("$currentApiVersion.json")
    // Copies every missing bundled file (API, CRD and internal), not only the API spec.
    if (!embeddedSpecPath.exists()) reloadEmbeddedSpecs()
    embeddedSpecPath
  }

  /**
   * Builds the CRD list in this order: all bundled CRD files, the cluster CRD dump, per-version
   * definitions chosen in project settings, then downloaded external specs.
   */
  internal fun findOrLoadCrdSpecs(): Deferred<List<Path>?> = cs.async(start = CoroutineStart.LAZY) {
    val crdSpecPaths = mutableListOf<Path>()

    // The embedded CRDs are copied here when no API spec load has done so yet.
    withContext(Dispatchers.IO) {
      // Only a missing directory triggers the copy. An existing but incomplete directory is listed
      // as is.
      if (crdCacheEmbeddedPath.notExists()) reloadEmbeddedSpecs()
      crdCacheEmbeddedPath.listDirectoryEntries().forEach { crdFromCache ->
        crdSpecPaths.add(crdFromCache)
      }
    }

    // Untrusted projects get only the bundled CRDs; cluster and network sources are skipped.
    if (!project.isTrusted()) {
      logger<KubernetesSpecManager>().info("Project is not trusted, skipping external CRD loading")
      return@async crdSpecPaths
    }

    val projectSettings = project.service<KubernetesProjectSettings>()
    val ideSettings = service<KubernetesIdeSettings>()
    val shouldLoadFromCluster = projectSettings.state.getSpecFromCluster
    if (shouldLoadFromCluster) {
      crdSpecPaths.addIfNotNull(loadSpecFromCluster(KubernetesSpecType.CRD))
    }

    withContext(Dispatchers.IO) {
      projectSettings.state.crdDefinitionsPerVersion.forEach { (apiVersion, definitions) ->
        definitions.forEach {
          // A definition is added only when a file exists at that version/name path; missing ones
          // are silently skipped.
          val crdFromCache = crdCacheEmbeddedPath.resolve("$apiVersion/$it.yaml")
          if (crdFromCache.exists()) {
            crdSpecPaths.add(crdFromCache)
          }
        }
      }

      // Merging into one set means a URL named both in project config files and in IDE settings is
      // downloaded once. Entries without an http(s) scheme become null in loadExternalSpec and are
      // dropped by filterNotNull.
      val crdToDownloadSet = projectSettings.state.crdDefinitionSetInConfigFiles.toCollection(mutableSetOf())
      crdToDownloadSet.addAll(ideSettings.state.crdSourceUrls)
      val externalSpecs = crdToDownloadSet.map {
        loadExternalSpec(it)
      }.filterNotNull()
      crdSpecPaths.addAll(externalSpecs)
    }
    crdSpecPaths
  }

  /**
   * Internal specs come only from bundled resources, so no trust check or network access is
   * involved.
   */
  internal fun findOrLoadInternalSpecs(): Deferred<List<Path>?> = cs.async(start = CoroutineStart.LAZY) {
    withContext(Dispatchers.IO) {
      if (internalCachePath.notExists()) reloadEmbeddedSpecs()
      internalCachePath.listDirectoryEntries()
    }
  }

  /**
   * For a URL, checks the md5-named file in crd/external that loadExternalSpec would write. For a
   * plain path, checks the path itself. A string that cannot form a Path yields false.
   */
  @RequiresBackgroundThread
  fun isExternalSpecAvailable(pathOrUrl: String?): Boolean {
    ThreadingAssertions.assertBackgroundThread()
    if (pathOrUrl == null) {
      return false
    }
    if (URLUtil.containsScheme(pathOrUrl)) {
      val urlHash = md5(pathOrUrl)
      val path = crdCacheExternalPath.resolve("$urlHash.yaml")
      return path.exists()
    } else {
      return try {
        Paths.get(pathOrUrl).exists()
      } catch (_: InvalidPathException) {
        false
      }
    }
  }

  /**
   * Deletes only the entries directly under crd/external. crdSpecState keeps listing them until
   * the next forced reload.
   */
  @RequiresBackgroundThread
  fun cleanupExternalCrdSpecs() {
    ThreadingAssertions.assertBackgroundThread()
    if (crdCacheExternalPath.notExists()) {
      logger<KubernetesSpecManager>().info("CRD cache directory doesn't exist. Skipping cleanup.")
      return
    }
    crdCacheExternalPath.listDirectoryEntries().forEach(Files::deleteIfExists)
  }

  override fun dispose() = Unit

  /**
   * Copies only targets that do not exist yet, so an existing cache file is never overwritten by a
   * newer bundled resource. When a copy fails, the partial target is deleted so the next call
   * retries it.
   */
  internal fun reloadEmbeddedSpecs() {
    logger<KubernetesSpecManager>().info("Reloading embedded specs")
    apiCachePath.createDirectories()
    for (apiVersion in EMBEDDED_SPEC_VERSIONS) {
      val resourcePath = "$apiSpecResourceFolder/$apiVersion/openapi-2.0.json"
      val targetPath = apiCachePath.resolve("$apiVersion.json")
      if (!targetPath.exists() && !copyEmbeddedResource(resourcePath, targetPath)) {
        targetPath.deleteIfExists()
      }
    }

    crdCacheEmbeddedPath.createDirectories()
    for ((crdName, crdVersion) in EMBEDDED_CRD_SPECS) {
      val resourcePath = "$crdSpecResourceFolder/${crdName}/${crdVersion}/${crdName}.yaml"
      // Hashing name and version together gives each CRD version its own file in the flat embedded
      // folder.
      val targetPath = crdCacheEmbeddedPath.resolve("${md5("$crdName-$crdVersion")}.yaml")
      if (!targetPath.exists() && !copyEmbeddedResource(resourcePath, targetPath)) {
        targetPath.deleteIfExists()
      }
    }

    internalCachePath.createDirectories()
    for (specFile in INTERNAL_SPECS) {
      val resourcePath = "$internalSpecResourceFolder/$specFile"

      // Examples: "a.yaml" keeps extension yaml and is stored as md5("a").yaml; "README" has no
      // dot, so the extension is "" and the file is skipped; ".json" leaves an empty name and is
      // skipped.
      val fileExt = specFile.substringAfterLast('.', missingDelimiterValue = "")
      if (fileExt.isBlank() || fileExt != "yaml" && fileExt != "yml" && fileExt != "json") {
        logger<KubernetesSpecManager>().info("Unsupported internal spec file extension: [$fileExt]. Resource: [${resourcePath}]")
        continue
      }

      val fileName = specFile.substringBeforeLast('.', missingDelimiterValue = "")
      if (fileName.isBlank()){
        logger<KubernetesSpecManager>().info("Skipping resource with empty name: [${resourcePath}]")
        continue
      }

      val targetPath = internalCachePath.resolve("${md5(fileName)}.${fileExt}")
      if (!targetPath.exists() && !copyEmbeddedResource(resourcePath, targetPath)) {
        targetPath.deleteIfExists()
      }
    }
  }

  /**
   * Uses this class's loader, so resources are looked up among the plugin's own bundled files.
   * Returns false for a missing resource or an IOException, and the caller then removes the
   * target.
   */
  @RequiresBackgroundThread
  private fun copyEmbeddedResource(resourcePath: String, targetPath: Path): Boolean {
    ThreadingAssertions.assertBackgroundThread()
    val classLoader = KubernetesSpecManager::class.java.classLoader
    try {
      val resourceStream = classLoader.getResourceAsStream(resourcePath)
      if (resourceStream == null) {
        logger<KubernetesSpecManager>().warn("Resource not found: $resourcePath")
        return false
      }
      resourceStream.use { inputStream ->
        targetPath.outputStream().use { outputStream ->
          inputStream.copyTo(outputStream)
        }
      }
      return true
    }
    catch (e: IOException) {
      logger<KubernetesSpecManager>().warn("Failed to copy embedded resource $resourcePath to $targetPath:", e)
      return false
    }
  }

  /**
   * A URL goes through loadExternalSpec, which downloads again on every call. A plain path is
   * returned without checking that it exists.
   */
  internal suspend fun findOrLoadExternalFile(pathOrUrl: String?): Path? {
    return if (pathOrUrl == null) {
      null
    } else if (URLUtil.containsScheme(pathOrUrl)) {
      loadExternalSpec(pathOrUrl)
    } else {
      try {
        Paths.get(pathOrUrl)
      } catch (_: InvalidPathException) {
        logger<KubernetesSpecManager>().warn("Invalid path: $pathOrUrl")
        null
      }
    }
  }

  /**
   * Returns null when no API model is available for the editor. Each context gets its own
   * md5-named folder, so specs from different contexts do not overwrite each other. The timeout is
   * read from the registry in milliseconds.
   */
  private suspend fun loadSpecFromCluster(specType: KubernetesSpecType): Path? {
    val kapi = KubernetesApiProviderProxy.getInstanceAsync(project)
    val apiModel = kapi.findModelForEditor() ?: return null
    val kubeContextHash = md5(sanitizeFileName(apiModel.currentContext))
    val clusterSpecDirPath = specCachePath.resolve(kubeContextHash)
    val timeout = service<RegistryManager>().intValue("kubernetes.model.spec.load.timeout.milliseconds").milliseconds

    return withContext(Dispatchers.IO) {
      loadSpecFromClusterDirectory(clusterSpecDirPath, specType, timeout, apiModel)
    }
  }

  /**
   * Saves the cluster's OpenAPI spec (API) or all its CRDs as YAML documents (CRD) into [dir]; null when the
   * cluster gives nothing within [timeout].
   */
  private suspend fun loadSpecFromClusterDirectory(dir: Path, specType: KubernetesSpecType, timeout: Duration,
                                                   apiModel: KubernetesApiModelInterface): Path? = withTimeoutOrNull(timeout) {
    // For CRD, an empty list turns into null content, so nothing is written and the directory is
    // not created.
    val (fileName, content) = when (specType) {
      KubernetesSpecType.API -> "openapi-v2.json" to apiModel.getRaw("/openapi/v2")
      KubernetesSpecType.CRD -> "crds.yaml" to apiModel
        .getResource<V1CustomResourceDefinition>(KubernetesEntity.CustomResourceDefinition)
        .getValueOrEmptyList()
        .takeIf { it.isNotEmpty() }
        ?.let { Yaml.dumpAll(it.iterator()) }
    }
    if (content == null) return@withTimeoutOrNull null
    dir.createDirectories()
    dir.resolve(fileName).apply { writeText(content) }
  }

  /**
   * Only http and https are downloaded. The target is truncated to empty before the request and
   * deleted when the download fails, so isExternalSpecAvailable no longer reports it.
   */
  private suspend fun loadExternalSpec(url: String): Path? {
    return withContext(Dispatchers.IO) {
      if (!url.isHttpUrl()) {
        logger<KubernetesSpecManager>()
          .warn("Skipping external CRD spec download. Expected url scheme is 'HTTP' or 'HTTPS'. Source: [$url]")
        return@withContext null
      }
      // The file name is the md5 of the exact URL string, matching what isExternalSpecAvailable
      // looks up.
      crdCacheExternalPath.createDirectories()
      val externalSpecPath = crdCacheExternalPath.resolve("${md5(url)}.yaml")
      externalSpecPath.writeBytes(byteArrayOf())
      try {
        logger<KubernetesSpecManager>().info("Loading CRD spec from [$url]")
        // HttpRequests is blocking; coroutineToIndicator runs it with a progress indicator tied to
        // this coroutine.
        coroutineToIndicator { indicator ->
          HttpRequests.request(url)
            .followRedirects(allowRedirects)
            .saveToFile(externalSpecPath, indicator)
        }
        return@withContext externalSpecPath
      } catch (e: IOException) {
        logger<KubernetesSpecManager>().warn("Failed to download external spec from [$url]", e)
        externalSpecPath.deleteIfExists()
        return@withContext null
      }
    }
  }

  private fun Project.isTrusted(): Boolean = TrustedProjects.isProjectTrusted(this)

  /**
   * A string Urls.parse cannot parse yields null, which counts as not http.
   */
  private fun String.isHttpUrl(): Boolean {
    val url = Urls.parse(this, false)
    return url != null && (url.scheme == "http" || url.scheme == "https")
  }

  /**
   * Resets the model provider whenever any VFS event touches a tracked path.
   */
  internal class SpecModificationListener(private val project: Project) : BulkFileListenerBackgroundable {
    private val trackedFiles = ConcurrentHashMap.newKeySet<Path>()

    /**
     * Replaces the previous tracked set entirely rather than adding to it.
     */
    fun updateTrackedPaths(paths: List<Path>) {
      trackedFiles.clear()
      trackedFiles.addAll(paths)
    }

    /**
     * Checks run both before and after each batch, so one change to a tracked file triggers two
     * resets.
     */
    override fun before(events: MutableList<out VFileEvent>) {
      events.forEach(::check)
    }

    override fun after(events: MutableList<out VFileEvent>) {
      events.forEach(::check)
    }

    private fun check(event: VFileEvent) {
      val file = event.file ?: return
      // Files outside the local file system have no NIO path and are ignored.
      val path = file.toNioPathOrNull() ?: return
      if (path !in trackedFiles) {
        return
      }
      project.service<KubernetesModelProvider>().reset()
    }
  }
}
