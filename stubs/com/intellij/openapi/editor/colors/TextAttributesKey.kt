// Stand-in for the host IDE's colour keys: a key is its name, which the text rendering shows.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String) {
  override fun toString() = externalName

  companion object {
    /**
     * Each call makes a new, unequal key; the IDE keeps one per name.
     */
    fun createTextAttributesKey(name: String) = TextAttributesKey(name)
  }
}

object EditorColors {
  val REFERENCE_HYPERLINK_COLOR = TextAttributesKey.createTextAttributesKey("REFERENCE_HYPERLINK_COLOR")
}
