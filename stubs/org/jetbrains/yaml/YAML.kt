// Stand-in for the host IDE's YAML language, file type and leaf token types.
package org.jetbrains.yaml

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.tree.IElementType

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField
    val INSTANCE = YAMLLanguage()
  }
}

object YAMLFileType : LanguageFileType(YAMLLanguage.INSTANCE) {
  override fun getName() = "YAML"
}

/** Blanks (EOL, INDENT, WHITESPACE) are no leaves. */
object YAMLTokenTypes {
  val COMMENT = IElementType("COMMENT")
  val DOCUMENT_MARKER = IElementType("DOCUMENT_MARKER")
  val SCALAR_KEY = IElementType("SCALAR_KEY")
  val TEXT = IElementType("TEXT")
  val EOL = IElementType("EOL")
  val INDENT = IElementType("INDENT")
  val WHITESPACE = IElementType("WHITESPACE")
}
