package com.intellij.kubernetes

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLValue

/** The value of [key], or null when the key is missing or has no value. */
operator fun YAMLMapping.get(key: String): YAMLValue? = getKeyValueByKeyIgnoreSpaces(key)?.value

/** The top-level mapping of this document, or of the document this element lives in. */
fun PsiElement.getTopLevelMapping(): YAMLMapping? =
  ((this as? YAMLDocument ?: PsiTreeUtil.getParentOfType(this, YAMLDocument::class.java))?.topLevelValue as? YAMLMapping)

/** Matches keys written with surrounding spaces too, such as `"kind "`. */
fun YAMLMapping.getKeyValueByKeyIgnoreSpaces(key: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText.trim() == key }

/** The trimmed text value of a scalar; the plain text of any other value, empty when there is none. */
fun YAMLKeyValue.getEffectiveValueText(): String = (value as? YAMLScalar)?.textValue?.trim() ?: value?.text.orEmpty()

/** The key-value at the path of nested mapping [keys], such as "metadata", "name". */
fun YAMLMapping.findKeyValue(vararg keys: String): YAMLKeyValue? =
  keys.drop(1).fold(getKeyValueByKeyIgnoreSpaces(keys.first())) { kv, key -> (kv?.value as? YAMLMapping)?.getKeyValueByKeyIgnoreSpaces(key) }

/** The virtual file of the original file, so copies made for completion give the file on disk. */
fun PsiElement.getVfsFile(): VirtualFile? = containingFile?.originalFile?.virtualFile

/** YAML and its dialects, such as KYAML. */
fun VirtualFile.isYamlFile(): Boolean = (fileType as? LanguageFileType)?.language is YAMLLanguage

/**
 * Label and annotation keys: an optional DNS subdomain prefix and '/' when [allowPrefix], then a name of at
 * most 63 letters, digits, '-', '_' or '.', starting and ending with a letter or digit.
 */
fun isLabelTextValid(name: String, allowPrefix: Boolean): Boolean {
  // With no '/', slash is -1 and the whole name is the label.
  val slash = name.indexOf('/')
  // Only the first '/' splits; a second one stays in the label, which the regex then rejects.
  if (slash >= 0 && (!allowPrefix || !isResourceNameValid(name.substring(0, slash)))) return false
  // For "app.kubernetes.io/name", slash is 17, the prefix is "app.kubernetes.io" and the label is
  // "name".
  val label = name.substring(slash + 1)
  // An empty label fails the regex, so "example.com/" is invalid.
  return label.length <= 63 && label.matches(labelNameRegex)
}

/**
 * The optional group allows one-character names such as "a"; a name ending in '-' or '.' fails.
 */
private val labelNameRegex = Regex("[a-zA-Z0-9]([-_.a-zA-Z0-9]*[a-zA-Z0-9])?")
