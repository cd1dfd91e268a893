package com.intellij.kubernetes.model

import com.intellij.kubernetes.getDeclaredResourceId
import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.isKustomizationVirtualFile
import com.intellij.kubernetes.yamlPsiModificationTracker
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.bufferedReader
import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider
import org.jetbrains.yaml.meta.model.Field
import org.jetbrains.yaml.meta.model.YamlEnumType
import org.jetbrains.yaml.meta.model.YamlMetaType
import org.jetbrains.yaml.meta.model.YamlScalarType
import org.jetbrains.yaml.psi.YAMLDocument
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml

/**
 * A parsed JSON or YAML object: property names to values.
 */
private typealias Schema = Map<String, Any?>

@Suppress("UNCHECKED_CAST")
private fun Any?.asSchema(): Schema? = this as? Schema

/**
 * A value that is not a list gives an empty array. Each item becomes its string, so a null item
 * becomes "null".
 */
private fun Any?.asStrings(): Array<String> = (this as? List<*>).orEmpty().map { "$it" }.toTypedArray()

/**
 * Kustomization files may omit apiVersion and kind, so they are typed by this identity.
 */
private val KUSTOMIZATION = ResourceIdentity("kustomize.config.k8s.io", "v1beta1", "Kustomization")

// The format the internal spec gives to `patchesStrategicMerge` entries.
private const val PATCH_REFERENCE_FORMAT = "kustomize-strategic-merge-patch"

/**
 * A map field with one of these names is typed as a map of strings, whatever its
 * additionalProperties schema says.
 */
private val labelFields = setOf("labels", "annotations", "matchLabels", "selector", "nodeSelector")

/**
 * Meta types of the `definitions` of OpenAPI 2.0 specs, in JSON or YAML. A later spec adds definitions and
 * replaces single properties of the earlier ones, so the internal specs amend the API spec; an `enum`
 * property lists its deprecated literals under `x-deprecated-enum`.
 */
class KubernetesModel(project: Project, specs: List<Path>) {
  // Merged schemas by definition name; keys of a later spec replace those of an earlier one.
  private val definitions = mutableMapOf<String, Schema>()
  // Merged per property name, so a later spec replaces single properties and keeps the others.
  private val properties = mutableMapOf<String, Map<String, Schema>>()
  private val kinds = mutableMapOf<ResourceIdentity, String>()
  // Types are built on lookup and shared; putIfAbsent keeps the first type made for a name when
  // two lookups race.
  private val types = ConcurrentHashMap<String, YamlMetaType>()

  init {
    // Specs are read in list order, and a later one wins on every key both define.
    specs.forEach(::read)
  }

  /** Types a document by its declared apiVersion and kind; a kustomization file may leave them out. */
  val metaTypeProvider = YamlMetaTypeProvider({ doc -> rootType(doc)?.let { Field(it.typeName, it) } },
                                              PsiManager.getInstance(project).yamlPsiModificationTracker)

  private fun rootType(doc: YAMLDocument): YamlMetaType? {
    // A declared apiVersion and kind win. Only a document without them in a kustomization file
    // falls back to KUSTOMIZATION.
    val id = getDeclaredResourceId(doc) ?: KUSTOMIZATION.takeIf { isKustomizationVirtualFile(doc.getVfsFile()) }
    // Null when no spec lists this identity under x-kubernetes-group-version-kind.
    return kinds[id ?: return null]?.let(::definition)
  }

  // A spec that cannot be read is left out; a cluster may answer with anything.
  private fun read(spec: Path) {
    val loaded = try {
      // The code point limit is lifted so a large spec is not rejected by SnakeYAML's default
      // input limit. The YAML parser reads JSON specs as well.
      spec.bufferedReader().use { Yaml(LoaderOptions().apply { codePointLimit = Int.MAX_VALUE }).load<Any?>(it) }
    } catch (e: Exception) {
      logger<KubernetesModel>().warn("Failed to read spec $spec", e)
      null
    }
    loaded.asSchema()?.get("definitions").asSchema()?.forEach { (name, value) ->
      val schema = value.asSchema() ?: return@forEach
      // A plain map merge replaces the whole "properties" entry here. The next line merges per
      // property instead: earlier {a, b} and later {b'} give {a, b'}.
      definitions[name] = definitions[name].orEmpty() + schema
      properties[name] = properties[name].orEmpty() + schema["properties"].asSchema().orEmpty().mapValues { it.value.asSchema().orEmpty() }
      (schema["x-kubernetes-group-version-kind"] as? List<*>)?.forEach { gvk ->
        val id = gvk.asSchema() ?: return@forEach
        // A missing group becomes "" for the core API. A missing version or kind prints as "null".
        kinds[ResourceIdentity(id["group"]?.toString().orEmpty(), "${id["version"]}", "${id["kind"]}")] = name
      }
    }
  }

  // A definition without properties, such as Quantity or IntOrString, is a scalar.
  private fun definition(name: String): YamlMetaType? = types[name] ?: run {
    // A name that is in no spec gives null and is not cached.
    val type = if (properties[name].isNullOrEmpty()) type(name, definitions[name] ?: return null)
               else KubernetesModelDefinition(name, this)
    // When another lookup stored a type first, that one is returned, so every caller gets the same
    // instance.
    types.putIfAbsent(name, type) ?: type
  }

  internal fun field(typeName: String, name: String): Field? {
    val schema = properties[typeName]?.get(name) ?: return null
    // An array field has "items"; the element type becomes the field's type, marked as many.
    val items = schema["items"].asSchema() ?: return Field(name, type(name, schema))
    return Field(name, type(name, items)).withMultiplicityMany(true)
  }

  // A $ref such as "#/definitions/io.k8s.api.core.v1.PodSpec" resolves to the definition
  // "io.k8s.api.core.v1.PodSpec". A ref to an unknown definition becomes a scalar named by the
  // ref.
  private fun type(name: String, schema: Schema): YamlMetaType {
    (schema["\$ref"] as? String)?.let { ref -> return definition(ref.substringAfterLast('/')) ?: YamlScalarType(ref) }
    if (schema["enum"] != null) {
      // When x-deprecated-enum is absent, no literal is deprecated.
      return YamlEnumType(name).withLiterals(*schema["enum"].asStrings()).withDeprecatedLiterals(*schema["x-deprecated-enum"].asStrings())
    }
    if (schema["format"] == PATCH_REFERENCE_FORMAT) return KustomizePatchStrategicMergeReferenceMarker
    // Without additionalProperties the type is the scalar named by "type", or "any" when there is
    // none.
    val values = schema["additionalProperties"].asSchema() ?: return YamlScalarType(schema["type"]?.toString() ?: "any")
    // A map's value type follows the same rules, so it may itself be an enum, a ref or a map.
    return if (name in labelFields) KubernetesLabelContainer else KubernetesMapType("map", type(name, values))
  }
}

/** A definition with properties; its fields are made on lookup, so definitions may refer to each other. */
class KubernetesModelDefinition internal constructor(typeName: String, private val model: KubernetesModel) : YamlMetaType(typeName) {
  /**
   * The field is looked up on each call, so definitions can refer to each other, or to themselves,
   * without being built first.
   */
  override fun findFeatureByName(name: String): Field? = model.field(typeName, name)
}

/** The definition's name without its package, such as "ObjectMeta". */
val KubernetesModelDefinition.shortTypeName: String
  get() = typeName.substringAfterLast('.')

/** A map with free keys whose values are all of [valueType]. */
open class KubernetesMapType(typeName: String, private val valueType: YamlMetaType) : YamlMetaType(typeName) {
  override fun findFeatureByName(name: String): Field? = Field(name, valueType)
}

/** Labels, annotations and the label maps of selectors: maps of strings. */
object KubernetesLabelContainer : KubernetesMapType("labels", YamlScalarType("string"))
