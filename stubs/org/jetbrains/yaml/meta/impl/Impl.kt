// Stand-in for the host IDE's YAML meta types of PSI and deprecated values inspection.
package org.jetbrains.yaml.meta.impl

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.meta.model.*
import org.jetbrains.yaml.psi.*

/** Root fields come from [modelAccess]; nothing is cached, so [tracker] is not read. */
class YamlMetaTypeProvider(private val modelAccess: (YAMLDocument) -> Field?, tracker: ModificationTracker) {
  class MetaTypeProxy(val field: Field, val metaType: YamlMetaType)

  /** That of the closest value at or above [element]. */
  fun getMetaTypeProxy(element: PsiElement) = PsiTreeUtil.getParentOfType(element, YAMLValue::class.java, false)?.let(::proxyOf)

  fun getKeyValueMetaType(kv: YAMLKeyValue): MetaTypeProxy? {
    val mapping = kv.parent as? YAMLMapping ?: return null
    val field = proxyOf(mapping)?.metaType?.findFeatureByName(kv.keyText) ?: return null
    return MetaTypeProxy(field, field.defaultType)
  }

  private fun proxyOf(value: YAMLValue): MetaTypeProxy? = when (val parent = value.parent) {
    is YAMLDocument -> modelAccess(parent)?.let { MetaTypeProxy(it, it.defaultType) }
    is YAMLKeyValue -> getKeyValueMetaType(parent)
    // the items of a sequence that a many-field holds
    is YAMLSequenceItem -> (parent.parent as? YAMLSequence)?.let(::proxyOf)?.takeIf { it.field.isMany }
    else -> null
  }
}

/** Reports a scalar whose type is an enum that marks its value deprecated. */
abstract class YamlDeprecatedValuesInspectionBase : LocalInspectionTool() {
  abstract fun getMetaTypeProvider(holder: ProblemsHolder): YamlMetaTypeProvider?

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    val provider = getMetaTypeProvider(holder) ?: return PsiElementVisitor()
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        val value = (element as? YAMLScalar)?.textValue ?: return
        val type = provider.getMetaTypeProxy(element)?.metaType as? YamlEnumType ?: return
        if (type.isLiteralDeprecated(value)) holder.registerProblem(element, "Deprecated value '$value'")
      }
    }
  }
}
