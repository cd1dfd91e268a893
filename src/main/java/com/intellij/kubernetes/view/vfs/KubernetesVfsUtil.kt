package com.intellij.kubernetes.view.vfs

import com.intellij.kubernetes.getVfsFile
import com.intellij.kubernetes.helm.chart.Chart
import com.intellij.kubernetes.isKubernetesYaml
import com.intellij.psi.PsiFile

/** Kubernetes YAML in a file of its own, not a template of a Helm chart. */
val PsiFile.isPlainKubernetesFile: Boolean
  get() {
    val file = getVfsFile() ?: return false
    // Any ancestor folder named templates that sits next to a chart file marks a template, however
    // deep the file lies, e.g. chart/templates/sub/a.yaml.
    val isChartTemplate = generateSequence(file.parent) { it.parent }
      .any { it.name == "templates" && it.parent?.findChild(Chart.CHART_FILE_NAME) != null }
    return !isChartTemplate && isKubernetesYaml(this)
  }

/** Replaces each character that is not safe in a file name on every system with '_'. */
fun sanitizeFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
