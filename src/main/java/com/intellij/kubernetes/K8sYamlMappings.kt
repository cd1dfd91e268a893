package com.intellij.kubernetes

import org.jetbrains.yaml.YAMLTokenTypes

/**
 * Constants for finding the no-k8s directive among the leading comments and blanks of a YAML file.
 */
object K8sYamlMappings {
  /** Tokens that may come before the no-k8s directive: comments, document markers and blanks. */
  val NO_K8S_ANALYZED_TOKENS = setOf(YAMLTokenTypes.COMMENT, YAMLTokenTypes.DOCUMENT_MARKER, YAMLTokenTypes.EOL,
                                     YAMLTokenTypes.WHITESPACE, YAMLTokenTypes.INDENT)

  // A comment that starts with "no-k8s" or "@no-k8s" after the '#', as `# no-k8s`, followed by a blank or its end.
  val NO_K8S_DIRECTIVE_REGEX = Regex("""^#\s*@?no-k8s(\s|$)""")
}
