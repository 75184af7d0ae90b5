// Stand-in for the IDE's Amper support: writes new coordinates over a dependency's notation.
package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement

fun PsiElement.replaceWithDependency(coordinates: String) {
    replace(PsiElement(coordinates))
}
