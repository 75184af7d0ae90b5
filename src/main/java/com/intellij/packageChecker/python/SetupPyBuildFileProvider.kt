/*
 * Treats a module's setup.py as its build file. It finds the file, reads its install requirements
 * through PyPackageUtil under a read action, and can rewrite one declared requirement in place,
 * locating it through the inherited declaredDependencies.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.psi.PyElementGenerator
import com.jetbrains.python.psi.PyStringLiteralExpression

internal class SetupPyBuildFileProvider(project: Project) : PythonBuildFileProvider(project) {

  override val id: String = "setup.py"

  override val projectDependenciesModelClass = SetupPyDependenciesModel::class.java

  override fun moduleScript(module: Module): PsiFile? = PyPackageUtil.findSetupPy(module)

  override fun getRequirementsFromFile(file: PsiFile): List<PyRequirement> {
    // Requirements are gathered for the file's module, not parsed from this file's text; a file
    // outside any module yields none.
    val module = ModuleUtilCore.findModuleForFile(file) ?: return emptyList()

    return ReadAction.compute<List<PyRequirement>, Nothing> { PyPackageUtil.findSetupPyRequires(module) } ?: emptyList()
  }

  /**
   * Matches on the exact file name only.
   */
  override fun supports(file: PsiFile) = file.name == "setup.py"

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    val declaration: PsiElement? = declaredDependencies(file).firstOrNull { it.pkg == pkg }?.psiElement
    val expressionToUpdate = declaration as? PyStringLiteralExpression

    // Nothing changes if the package is undeclared or its declaration is not a string literal.
    expressionToUpdate ?: return

    // PSI replacement has to run inside a write action.
    ApplicationManager.getApplication().runWriteAction {
      // For a package named requests and version 2.31.0 this builds the literal
      // "requests==2.31.0", replacing any earlier specifier such as ">=2.0".
      val newVersionLiteral = PyElementGenerator.getInstance(project).createStringLiteralFromString("${pkg.name}==$version")

      expressionToUpdate.replace(newVersionLiteral)
    }
  }
}
