package com.intellij.kubernetes.helm.chart

import com.intellij.openapi.vfs.VirtualFile

object Chart {
  /**
   * Compared exactly, so "chart.yaml" or "Chart.yml" are not chart files.
   */
  const val CHART_FILE_NAME = "Chart.yaml"

  /** The chart's description file, which Helm names `Chart.yaml`. */
  fun isChartFile(file: VirtualFile?): Boolean = file?.name == CHART_FILE_NAME
}
