package com.intellij.kubernetes.fileTypes

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon
import org.jetbrains.yaml.YAMLLanguage

/** KYAML, the strict YAML dialect kubectl writes for Kubernetes objects: every such file is Kubernetes YAML. */
class KYamlFileType private constructor() : LanguageFileType(YAMLLanguage.INSTANCE) {
  override fun getName(): String = "KYAML"
  override fun getDescription(): String = "Kubernetes KYAML"
  override fun getDefaultExtension(): String = "kyaml"
  override fun getIcon(): Icon? = null

  companion object {
    /**
     * The constructor is private, so this is the single instance.
     */
    @JvmField
    val INSTANCE = KYamlFileType()
  }
}
