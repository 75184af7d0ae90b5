package com.intellij.packageChecker.model.impl

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.model.Dependency

/**
 * One module of a dependencies model: its id, platform module, build file and dependency trees.
 */
open class MutableModuleModel(
  val id: String,
  val platformModule: Module?,
  val buildFile: VirtualFile?,
  val dependencies: Set<Dependency>,
  val project: Project,
) {
  fun withDependencies(newDependencies: Iterable<Dependency>) =
    MutableModuleModel(id, platformModule, buildFile, newDependencies.toSet(), project)

  override fun toString() = "$id $dependencies"
}
