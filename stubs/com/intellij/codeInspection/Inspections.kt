// Stand-in for the host IDE API: local inspections and problems.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String)

class ProblemsHolder(val file: PsiFile) {
  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, descriptionTemplate: String) {
    // This only records the problem, where the IDE would also highlight it.
    results += ProblemDescriptor(element, descriptionTemplate)
  }
}

abstract class LocalInspectionTool {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}
