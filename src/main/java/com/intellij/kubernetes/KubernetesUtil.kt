/*
 * Decides whether YAML files and documents are Kubernetes resources, Kustomize files or
 * strategic-merge patches, and reads declared identity, names and meta types from their PSI.
 * Detection starts at isKubernetesYaml, which every meta type accessor reaches through
 * k8sMetaTypeProvider before asking the project's shared Kubernetes model, so files that fail
 * detection yield null meta types. Checks that scan PSI or search references are cached on the
 * file with CachedValuesManager and invalidated either by that file or by the YAML-only PSI
 * modification tracker. isKustomizeStrategicMergePatch must run under a read lock.
 */
package com.intellij.kubernetes

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.json.JsonFileType
import com.intellij.kubernetes.api.settings.KubeConfig
import com.intellij.kubernetes.fileTypes.KYamlFileType
import com.intellij.kubernetes.helm.chart.Chart
import com.intellij.kubernetes.model.InlinePatchType
import com.intellij.kubernetes.model.KubernetesLabelContainer
import com.intellij.kubernetes.model.KubernetesModelDefinition
import com.intellij.kubernetes.model.KustomizeInlinePatchMixin
import com.intellij.kubernetes.model.KustomizePatchStrategicMergeReferenceMarker
import com.intellij.kubernetes.model.ResourceIdentity
import com.intellij.kubernetes.model.shortTypeName
import com.intellij.openapi.components.service
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.asSafely
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.hashToHexString
import com.jetbrains.jsonSchema.JsonSchemaMappingsProjectConfiguration
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.psi.YAMLScalar

@Suppress("UnstableApiUsage")
fun isKubernetesYaml(file: PsiFile?) : Boolean {
  // The original file's YAML view is used, so copies and multi-language files are judged by their
  // YAML PSI; no YAML PSI means false.
  val yamlFile = file
    ?.originalFile
    ?.viewProvider
    ?.getPsi(YAMLLanguage.INSTANCE)
    ?.asSafely<YAMLFile>()
    ?: return false
  // The KYaml file type wins outright, skipping the kubeconfig, chart, schema and directive
  // checks.
  if (yamlFile.virtualFile?.fileType is KYamlFileType) return true
  // Cheap exclusions run first, before the cached per-document scan, which is stored on and
  // depends on the original YAML file.
  return !KubeConfig.isKubeConfig(yamlFile)
         && !Chart.isChartFile(yamlFile.getVfsFile())
         && !hasJsonSchemaAttached(yamlFile)
         && CachedValuesManager.getCachedValue(yamlFile) {
    // True only when no no-k8s directive leads the file and at least one document qualifies; the
    // cache depends on the file itself, so any edit recomputes it.
    CachedValueProvider.Result(!hasNoK8sDirective(yamlFile)
                               && yamlFile.documents.any { doc -> doc.isKubernetesDocument() },
                               yamlFile)
  }
}

fun hasJsonSchemaAttached(file: PsiFile?): Boolean {
  // A null file or one without a virtual file (for example, in memory only) counts as having no
  // schema.
  val attachedMapping = if (file == null) null
  else if (file.virtualFile == null) null
  else JsonSchemaMappingsProjectConfiguration.getInstance(file.project).findMappingForFile(file.virtualFile)
  return attachedMapping != null
}

/**
 * A document qualifies with a top-level apiVersion alone (kind is not needed), by a kustomization
 * file name, or by being injected as a strategic-merge inline patch.
 */
private fun YAMLDocument.isKubernetesDocument() =
  hasApiVersionKey(this)
  || isKustomizationVirtualFile(getVfsFile())
  || KustomizeInlinePatchMixin.getInlinePatchTypeByInjectedPsi(this.containingFile) == InlinePatchType.STRATEGIC_MERGE

private fun hasApiVersionKey(doc: YAMLDocument) =
  doc
    .getTopLevelMapping()
    ?.getKeyValueByKeyIgnoreSpaces("apiVersion") != null

/**
 * Answers resource id, kind and group/version, from given [YAMLDocument], if declared in the document, otherwise null.
 * Pay attention, that identity is declared, not inferred from document's [PsiElement] structure.
 */
fun getDeclaredResourceId(document: YAMLDocument?) : ResourceIdentity? =
  (document?.topLevelValue as? YAMLMapping)?.let { getDeclaredResourceId(it) }

/**
 * Answers resource id, kind and group/version, from given [YAMLMapping], if declared in the mapping, otherwise null.
 * Pay attention, that identity is declared, not inferred from mapping's [PsiElement] structure.
 */
fun getDeclaredResourceId(mapping: YAMLMapping?): ResourceIdentity? {
  if (mapping == null) return null
  // Both kind and apiVersion must be present; if either is missing, the result is null rather than
  // a partial identity.
  val kindKeyVal = mapping.getKeyValueByKeyIgnoreSpaces("kind") ?: return null
  val apiVersionKeyVal = mapping.getKeyValueByKeyIgnoreSpaces("apiVersion") ?: return null
  return ResourceIdentity.create(apiVersionKeyVal.getEffectiveValueText(), kindKeyVal.getEffectiveValueText())
}

fun isKustomizationPsiFile(file: PsiFile?): Boolean {
  return file?.let { psiFile ->
    val manager = file.manager
    // Cached against the YAML modification tracker, so a YAML PSI change anywhere in the project
    // invalidates it; a null manager gives false.
    return manager?.let { psiManager ->
      CachedValuesManager.getCachedValue(psiFile) {
        CachedValueProvider.Result(computeIsKustomization(psiFile), psiManager.yamlPsiModificationTracker)
      }
    } ?: false
  } ?: false
}

private fun computeIsKustomization(psiFile: PsiFile?): Boolean {
  if (psiFile !is YAMLFile) return false
  // The file name decides first; otherwise only the first document's declared identity is
  // examined, so a Kustomization in a later document is not detected.
  if (isKustomizationVirtualFile(psiFile.getVfsFile())) return true
  return psiFile
           .documents
           .firstOrNull()
           ?.let { doc -> getDeclaredResourceId(doc) }
           ?.let { id -> isKustomizeResource(id) }
         ?: false
}

fun isKustomizationVirtualFile(vfsFile: VirtualFile?): Boolean =
  vfsFile != null && vfsFile !is VirtualFileWindow && isKustomizationYamlName(vfsFile)

fun isKustomizationYamlName(vfsFile: VirtualFile): Boolean {
  // Exact, case-sensitive names; the extensionless "Kustomization" is also accepted.
  return vfsFile.name == "kustomization.yaml"
         || vfsFile.name == "kustomization.yml"
         || vfsFile.name == "Kustomization"
}

fun isNonKustomizationK8sFile(item: PsiFileSystemItem?): Boolean {
  // False, not true, when the first document declares no kind or apiVersion; true only for a
  // declared identity outside the Kustomize group.
  return item is YAMLFile && item
                               .documents
                               .firstOrNull()
                               ?.let { doc -> getDeclaredResourceId(doc) }
                               ?.let { id -> isKustomizeResource(id) }
                               ?.not()
                             ?: false
}

fun isKustomizeResource(id: ResourceIdentity?): Boolean =
  id?.group == "kustomize.config.k8s.io"

fun isJsonOrNonK8sFile(file: PsiFile?): Boolean {
  // JSON files always match; YAML files match when not Kubernetes, and a YAML file whose PSI is
  // not a YAMLFile passes null and so also matches; null or other types give false.
  return file
    ?.getVfsFile()
    ?.let { virtualFile ->
      virtualFile.fileType is JsonFileType
      || virtualFile.isYamlFile() && !isKubernetesYaml(file as? YAMLFile)
    } ?: false
}

@RequiresReadLock
fun isKustomizeStrategicMergePatch(file: PsiFile?): Boolean {
  if (file == null) return false
  if (file !is YAMLFile) return false
  val psiManager = file.manager
  // For an injected fragment, the answer is whether its host file is a Kustomization; a non-YAML
  // host gives false.
  file
    .getVfsFile()
    ?.asSafely<VirtualFileWindow>()
    ?.let { virtualFileWindow ->
      val hostPsiFile = psiManager.findFile(virtualFileWindow.delegate)
                          ?.asSafely<YAMLFile>()
                        ?: return false
      return isKustomizationPsiFile(hostPsiFile)
    }
  return CachedValuesManager.getCachedValue(file) {
    val project = psiManager.project
    val resolver = project.service<KubernetesResolver>()
    // Host files are patches when the resolver finds at least one Kustomize strategic-merge
    // reference to them, cached against YAML PSI changes.
    CachedValueProvider.Result(resolver.findKustomizeStrategicMergePatchReferences(file).findAny().isPresent,
                               psiManager.yamlPsiModificationTracker)
  }
}

fun isKustomizeStrategicMergePatchReference(reference: PsiReference): Boolean {
  // Holds when the referencing scalar's Kubernetes meta type is the strategic-merge reference
  // marker; non-scalar elements give false.
  return (reference.element as? YAMLScalar)
           ?.k8sMetaType is KustomizePatchStrategicMergeReferenceMarker
}

fun YAMLFile.findDocumentByK8sResourceName(name: String) : YAMLDocument? {
  // Documents without metadata.name never match, since their name is null and the argument is not.
  return this.documents.firstOrNull { doc ->
    val k8sName = doc.findK8sResourceObjectName()?.getEffectiveValueText()
    (k8sName == name)
  }
}

fun YAMLFile.findDocumentsByK8sResourceName(name: String) : Collection<YAMLDocument> {
  return this.documents.filter { doc ->
    val k8sName = doc.findK8sResourceObjectName()?.getEffectiveValueText()
    (k8sName == name)
  }
}
fun YAMLDocument.findK8sResourceObjectName(): YAMLKeyValue? =
  this.getTopLevelMapping()?.findK8sResourceObjectName()

fun YAMLMapping.findK8sResourceObjectName(): YAMLKeyValue? =
  this.findKeyValue("metadata", "name")

fun YAMLMapping.findK8sResourceKind(): YAMLKeyValue? =
  this.findKeyValue("kind")

val YAMLMapping.k8sResourceId: ResourceIdentity?
  get() = getDeclaredResourceId(this)

fun isMapResourceEntryNameValid(name: String): Boolean = isLabelTextValid(name, true)

/**
 * Counts only YAML PSI changes; it is the cache dependency for the Kustomize checks above.
 */
val PsiManager.yamlPsiModificationTracker: ModificationTracker
  get() = this.modificationTracker.forLanguage(YAMLLanguage.INSTANCE)

fun isResourceNameValid(name: String): Boolean {
  // Examples: "my-app.v1" passes; "" and names over 253 characters fail here; "My-app" fails the
  // regex; "-app" and "app." fail the first/last character check.
  if (name.length > 253 || name.isEmpty()) return false
  if (!name.matches(resourceNameRegex)) return false
  // first() and last() cannot throw because empty names are rejected earlier.
  return name.first().isLetterOrDigit() && name.last().isLetterOrDigit()
}

/**
 * Allows the empty string, which is rejected separately by the length check.
 */
private val resourceNameRegex = Regex("[a-z0-9\\-.]*")

private fun hasNoK8sDirective(file: YAMLFile): Boolean {
  var hasDirective = false
  // processElements stops as soon as the lambda returns false, so only the run of leading analyzed
  // tokens is searched; a directive after the first other token, such as a key, is missed.
  PsiTreeUtil.processElements(file, LeafPsiElement::class.java) processLeaf@{ element ->
    // only the leading tokens of the analyzed kinds are scanned, stop at the first other one
    if (!K8sYamlMappings.NO_K8S_ANALYZED_TOKENS.contains(element.node.elementType)) {
      return@processLeaf false
    }
    // look for the no-k8s directive in the tokens
    val hasDirectiveInCurrentComment = element
                                         .asSafely<PsiComment>()
                                         ?.text
                                         ?.contains(K8sYamlMappings.NO_K8S_DIRECTIVE_REGEX)
                                       ?: false

    if (hasDirectiveInCurrentComment) {
      hasDirective = true
      // no need to keep looking
      return@processLeaf false
    }

    return@processLeaf true
  }
  return hasDirective
}

fun YamlMetaType.isKubernetesLabelContainer(): Boolean {
  // Identity comparison with the single KubernetesLabelContainer object.
  return this == KubernetesLabelContainer
}

fun YamlMetaType.isObjectMeta(): Boolean {
  // Any model definition whose short type name is ObjectMeta matches, whatever its group or
  // version.
  return this is KubernetesModelDefinition
         && this.shortTypeName == "ObjectMeta"
}

val ProblemsHolder.metaTypeProvider: YamlMetaTypeProvider?
  get() {
    // Null when the holder's file has no YAML view or is not Kubernetes YAML.
    return file.viewProvider.getPsi(YAMLLanguage.INSTANCE)
             ?.k8sMetaTypeProvider
  }

val YAMLPsiElement.k8sMetaTypeProxy: YamlMetaTypeProvider.MetaTypeProxy?
  get() {
    // Goes through the original file, so a copy of a file gets the same provider as its original.
    return containingFile
             ?.originalFile
             ?.k8sMetaTypeProvider
             ?.getMetaTypeProxy(this)
  }

inline fun <reified T : YamlMetaType> YAMLPsiElement.k8sMetaType(): T? {
  val metaTypeProxy : YamlMetaTypeProvider.MetaTypeProxy = this.k8sMetaTypeProxy ?: return null
  // Null both when there is no proxy and when the meta type is of a different class than T.
  return metaTypeProxy.metaType as? T
}

val YAMLPsiElement.k8sMetaType: YamlMetaType?
  get() {
    val metaTypeProxy : YamlMetaTypeProvider.MetaTypeProxy = this.k8sMetaTypeProxy ?: return null
    return metaTypeProxy.metaType
  }

val YAMLKeyValue.valueK8sMetaTypeProxy: YamlMetaTypeProvider.MetaTypeProxy?
  get() {
    // Unlike k8sMetaTypeProxy, this asks for the type of the key-value's value, not of the
    // key-value element.
    return containingFile
             ?.originalFile
             ?.k8sMetaTypeProvider
             ?.getKeyValueMetaType(this)
  }

inline fun <reified T : YamlMetaType> YAMLKeyValue.valueK8sMetaType(): T? {
  val metaTypeProxy : YamlMetaTypeProvider.MetaTypeProxy = this.valueK8sMetaTypeProxy ?: return null
  return metaTypeProxy.metaType as? T
}

val YAMLKeyValue.valueK8sMetaType: YamlMetaType?
  get() {
    val metaTypeProxy : YamlMetaTypeProvider.MetaTypeProxy = this.valueK8sMetaTypeProxy ?: return null
    return metaTypeProxy.metaType
  }

val PsiFile.k8sMetaTypeProvider: YamlMetaTypeProvider?
  get() {
    // Calls isKubernetesYaml on each access, which is cheap after the first evaluation because of
    // its cache; all Kubernetes files share the project model's provider.
    return if (!isKubernetesYaml(this)) {
      null
    } else {
      project.service<KubernetesModelProvider>().kubernetesModel.metaTypeProvider
    }
  }

/**
 * Hex digest of s computed with MD5.
 */
fun md5(s: String): String = hashToHexString(s, DigestUtil.md5())
