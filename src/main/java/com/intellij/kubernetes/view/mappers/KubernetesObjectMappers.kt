package com.intellij.kubernetes.view.mappers

import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.util.Yaml

/**
 * Parses one YAML document into the client's model class of its apiVersion and kind; null when
 * the text is not such an object.
 */
fun String.yamlToKubernetesObject(): KubernetesObject? =
  runCatching { Yaml.load(this) as? KubernetesObject }.getOrNull()
