/*
 * Handles a module's pyproject.toml as a Python build file, reading requirements from both the
 * project.dependencies string array and the tool.poetry.dependencies table; its dependency trees
 * come from PyProjectTOMLDependenciesModel.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.python.utils.getPyProjectToml
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi

/**
 * pyproject.toml: PEP 621's `[project] dependencies` and Poetry's `[tool.poetry.dependencies]`.
 */
class PyProjectTOMLBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {

  override val id: String = "pyproject.toml"

  override val projectDependenciesModelClass = PyProjectTOMLDependenciesModel::class.java

  override fun moduleScript(module: Module): PsiFile? = module.getPyProjectToml()?.toPsi(project)

  /**
   * The python key of the Poetry table is skipped, so the interpreter constraint is never reported
   * as a package.
   */
  override fun getRequirementsFromFile(file: PsiFile) =
    tomlRequirements(file, listOf("project.dependencies"), listOf("tool.poetry.dependencies"))

  override fun supports(file: PsiFile) = file.name == "pyproject.toml"
}
