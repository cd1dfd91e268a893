/*
 * Looks up UI texts in a resource bundle that is loaded on first use.
 */
package com.intellij.kubernetes.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object KubernetesBundle {
  private const val BUNDLE = "messages.KubernetesBundle"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /**
   * Without parameters the text bypasses MessageFormat, so its quotes and braces stay literal.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String =
    if (params.isEmpty()) bundle.getString(key) else MessageFormat.format(bundle.getString(key), *params)
}
