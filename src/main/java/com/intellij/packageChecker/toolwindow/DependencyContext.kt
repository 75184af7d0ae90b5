package com.intellij.packageChecker.toolwindow

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement

/**
 * Where a dependency comes from: its module, the build file or library that brings it in, and how
 * to find the element that declares a package in that file.
 */
class DependencyContext(
  val project: Project,
  val module: Module?,
  val file: VirtualFile?,
  val library: Library? = null,
  private val finder: ((VirtualFile, Module, Package) -> PsiElement?)? = null,
) {
  /** The element that declares [pkg] in this context's file, if it can be found. */
  fun findDeclaration(pkg: Package): PsiElement? {
    return finder?.invoke(file ?: return null, module ?: return null, pkg)
  }
}
