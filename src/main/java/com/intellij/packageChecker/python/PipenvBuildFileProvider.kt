/*
 * Handles a module's Pipfile as a Python build file: its requirements are the entries of the
 * packages and dev-packages tables, and its dependency trees come from PipenvDependenciesModel.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.python.utils.getPipFile
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi

/**
 * Pipfile: its `[packages]` and `[dev-packages]`.
 */
class PipenvBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {

  override val id: String = "Pipfile"

  override val projectDependenciesModelClass = PipenvDependenciesModel::class.java

  override fun moduleScript(module: Module): PsiFile? = module.getPipFile()?.toPsi(project)

  /**
   * Pipfile lists requirements only as tables, so no array paths are read; a bare version such as
   * 1.2 becomes ==1.2.
   */
  override fun getRequirementsFromFile(file: PsiFile) = tomlRequirements(file, emptyList(), listOf("packages", "dev-packages"))

  override fun supports(file: PsiFile) = file.name == "Pipfile"
}
