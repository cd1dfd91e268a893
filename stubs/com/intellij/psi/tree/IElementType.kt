// Stand-in for the host IDE API: the type of a syntax tree node.
package com.intellij.psi.tree

open class IElementType(private val debugName: String) {
  override fun toString() = debugName
}
