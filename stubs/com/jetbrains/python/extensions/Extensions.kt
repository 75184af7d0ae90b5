// Stand-in for the IDE's Python helpers: the PSI of a virtual file.
package com.jetbrains.python.extensions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

fun VirtualFile.toPsi(project: Project) = PsiManager.getInstance(project).findFile(this)
