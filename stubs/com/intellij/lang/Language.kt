// Stand-in for the host IDE API: languages and syntax tree nodes.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

open class Language(val id: String)

class ASTNode(val elementType: IElementType)
