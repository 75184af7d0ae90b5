package com.intellij.packageChecker.model

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.toolwindow.DependencyContext

/**
 * A package that a module depends on, with the packages it brings in. Two dependencies are equal
 * when their packages and trees are, so sets collapse duplicates; the context is left out.
 */
open class Dependency(val pkg: Package, val dependencies: Set<Dependency>, val context: DependencyContext) {
  override fun equals(other: Any?) = other is Dependency && pkg == other.pkg && dependencies == other.dependencies

  override fun hashCode() = pkg.hashCode() * 31 + dependencies.hashCode()

  override fun toString() = if (dependencies.isEmpty()) "$pkg" else "$pkg -> $dependencies"
}

/**
 * A package installed in a module's environment, whether or not a build file declares it.
 */
data class LibraryDependency(val pkg: Package)

/**
 * The project whose declared dependencies are asked for.
 */
class ProjectSnapshot(val project: Project)
