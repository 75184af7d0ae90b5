// Stand-in for the IDE's Python PSI: a string literal is the range of its quoted text; the generator
// makes a detached double-quoted literal.
package com.jetbrains.python.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class PyStringLiteralExpression(file: PsiFile?, startOffset: Int, endOffset: Int, text: String? = null) :
  PsiElement(file, startOffset, endOffset, text)

object PyElementGenerator {
  fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project) = this

  fun createStringLiteralFromString(value: String) = "\"$value\"".let { PyStringLiteralExpression(null, 0, it.length, it) }
}
