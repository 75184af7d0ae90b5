package com.intellij.packageChecker.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * A package that a build file declares, with the element that declares it.
 */
data class PackageDeclaration(val pkg: Package, val psiElement: PsiElement?)

/**
 * Reads and updates the build files of one build system. Registered in plugin.xml; one instance
 * per project.
 */
interface BuildFileProvider {
  val id: String

  fun supports(file: PsiFile): Boolean

  fun supports(module: Module): Boolean

  fun importedPackages(file: PsiFile): List<Package>

  fun importedPackages(module: Module): List<Package>

  fun declaredDependencies(file: PsiFile): List<PackageDeclaration>

  fun declaredDependencies(module: Module): List<PackageDeclaration> = emptyList()

  fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {}

  /** Maps each package to the direct dependencies of the file that bring it in. */
  fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, Collection<Package>>

  fun getRoots(module: Module): Map<Package, Collection<Package>> = emptyMap()

  fun getModule(file: PsiFile): Module? = ModuleUtilCore.findModuleForFile(file)

  companion object {
    val EP_NAME = ExtensionPointName<BuildFileProvider>("com.intellij.packageChecker.buildFileProvider")
  }
}
