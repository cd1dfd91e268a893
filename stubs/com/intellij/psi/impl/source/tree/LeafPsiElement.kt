// Stand-in for the host IDE API: a PSI leaf.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

open class LeafPsiElement(val elementType: IElementType) : PsiElement() {
  val node get() = ASTNode(elementType)
}
