package com.intellij.packageChecker.model

import com.intellij.openapi.vfs.VirtualFile

/**
 * A dependency whose package's sources lie in [sourceDirectories] under the module's source roots.
 */
class SourcedDependency(dependency: Dependency, val sourceDirectories: Collection<VirtualFile>) :
  Dependency(dependency.pkg, dependency.dependencies, dependency.context) {
  override fun toString() = "${super.toString()} (sources in ${sourceDirectories.joinToString()})"
}
