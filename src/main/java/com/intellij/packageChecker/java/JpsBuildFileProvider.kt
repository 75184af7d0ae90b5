package com.intellij.packageChecker.java

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/**
 * Plain IDE modules, which no external system imported: their build file is the module's .iml
 * file, and their packages are its libraries with Maven coordinates.
 */
class JpsBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  override val id: String = "jps"

  override fun supports(file: PsiFile): Boolean = file.name.endsWith(".iml")

  override fun supports(module: Module): Boolean = ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId() == null

  override fun importedPackages(file: PsiFile): List<Package> = getModule(file)?.let { importedPackages(it) } ?: emptyList()

  override fun importedPackages(module: Module): List<Package> = buildList {
    ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { library ->
      createPackage(library)?.let { add(it) }
      true
    }
  }

  // Module libraries bring in nothing else, so each package is its own root.
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> = importedPackages(file).associateWith { emptyList() }

  fun moduleScript(module: Module): PsiFile? = module.moduleFile?.let { PsiManager.getInstance(project).findFile(it) }
}
