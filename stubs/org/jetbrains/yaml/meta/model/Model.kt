// Stand-in for the host IDE's YAML meta model.
package org.jetbrains.yaml.meta.model

abstract class YamlMetaType(val typeName: String) {
  open fun findFeatureByName(name: String): Field? = null
}

class Field(val name: String, val defaultType: YamlMetaType) {
  /** A sequence of [defaultType] values. */
  var isMany = false
    private set

  fun withMultiplicityMany(many: Boolean) = apply { isMany = many }
}

open class YamlScalarType(typeName: String) : YamlMetaType(typeName)

open class YamlEnumType(typeName: String) : YamlScalarType(typeName) {
  private val deprecated = mutableSetOf<String>()

  /** For completion, which the host lacks. */
  fun withLiterals(vararg literals: String) = this
  fun withDeprecatedLiterals(vararg literals: String) = apply { deprecated += literals }
  fun isLiteralDeprecated(literal: String) = literal in deprecated
}
