// Stand-in for the host IDE API: file types by extension.
package com.intellij.openapi.fileTypes

import com.intellij.host.PluginDescriptor
import com.intellij.json.JsonFileType
import com.intellij.lang.Language
import org.jetbrains.yaml.YAMLFileType
import javax.swing.Icon

/**
 * File types are found by extension alone: yaml, yml and json are fixed here, and the rest come
 * from plugin.xml.
 */
interface FileType {
  fun getName(): String
  fun getDescription() = ""
  fun getDefaultExtension() = ""
  fun getIcon(): Icon? = null
}

abstract class LanguageFileType(val language: Language) : FileType

/** plugin.xml's, by extension. */
private val registered by lazy {
  PluginDescriptor.extensions("com.intellij.fileType").flatMap { a ->
    val impl = a.getValue("implementationClass")
    val type = a["fieldName"]?.let { Class.forName(impl).getField(it).get(null) } ?: PluginDescriptor.instantiate(impl)
    a["extensions"].orEmpty().split(';').map { it to type as FileType }
  }.toMap()
}

/** Null for an unknown extension. */
internal fun fileTypeOf(extension: String): FileType? = when (extension) {
  "yaml", "yml" -> YAMLFileType
  "json" -> JsonFileType
  else -> registered[extension]
}
