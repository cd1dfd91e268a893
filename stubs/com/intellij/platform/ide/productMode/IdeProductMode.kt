// Stand-in for the host IDE API: the product mode; one process.
package com.intellij.platform.ide.productMode

object IdeProductMode {
  fun isMonolith() = true
}
