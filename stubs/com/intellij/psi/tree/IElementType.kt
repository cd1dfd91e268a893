// Stand-in for the host IDE API: the type of a syntax tree node.
package com.intellij.psi.tree

class IElementType(debugName: String)
