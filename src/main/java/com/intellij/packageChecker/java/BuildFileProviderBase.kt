package com.intellij.packageChecker.java

import com.intellij.buildsystem.model.findDeclaredDependencies
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import org.jetbrains.security.package_.PackageType
import com.intellij.psi.PsiFile

/**
 * A provider of a Maven-coordinates build system: the declared dependencies of a file are those
 * the IDE lists for it; a declaration without a version takes [versionFallback]'s, else none.
 */
abstract class BuildFileProviderBase(protected val project: Project) : BuildFileProvider {
  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> = declaredPackages(file, getModule(file))

  fun declaredPackages(file: PsiFile, module: Module?): List<PackageDeclaration> =
    findDeclaredDependencies(file).mapNotNull { declared ->
      val coordinates = declared.unifiedDependency.coordinates
      val artifactId = coordinates.artifactId ?: return@mapNotNull null
      val version = coordinates.version ?: module?.let { versionFallback(file, it, declared.unifiedDependency) } ?: ""
      PackageDeclaration(Package(PackageType.maven, coordinates.groupId, artifactId, version), declared.psiElement)
    }

  open fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? = null
}
