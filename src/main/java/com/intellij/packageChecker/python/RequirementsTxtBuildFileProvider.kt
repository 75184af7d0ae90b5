/*
 * Handles a module's requirements.txt as a Python build file: PyPackageUtil finds and parses it,
 * and its dependency trees come from RequirementsTxtDependenciesModel.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement

internal class RequirementsTxtBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {

  override val id: String = "requirements.txt"

  override val projectDependenciesModelClass = RequirementsTxtDependenciesModel::class.java

  override fun moduleScript(module: Module): PsiFile? = PyPackageUtil.findRequirementsTxt(module)?.toPsi(project)

  override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> {
    // A file that belongs to no module yields no requirements.
    val module = ModuleUtilCore.findModuleForFile(file) ?: return emptyList()

    // The given file serves only to find its module; the requirements are those PyPackageUtil
    // reads for that module inside a read action, and a null result becomes an empty list.
    return ReadAction.compute<List<PyRequirement>, Nothing> { PyPackageUtil.getRequirementsFromTxt(module) } ?: emptyList()
  }

  /**
   * The name must match exactly, so a file such as requirements-dev.txt is not supported.
   */
  override fun supports(file: PsiFile) = file.name == "requirements.txt"
}
