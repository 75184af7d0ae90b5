/*
 * Supplies the dependency model for setup.py files in the same way as the requirements.txt model.
 * It lives under the package-checker disposable and refreshes the project on every
 * package-management event. Requirements are read under a read action, and support and declaration
 * queries are delegated to the project's SetupPyBuildFileProvider. Unlike the requirements.txt
 * model, it defines no libraryDependencies of its own.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.common.PythonPackageManagementListener
import com.jetbrains.python.packaging.management.PythonPackageManager

internal class SetupPyDependenciesModel(project: Project) : PyPIProjectDependenciesModel(project) {

  init {
    // Because the connection below is parented to this model, it closes once the package-checker
    // disposable is disposed.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    project.messageBus.connect(this)
      .subscribe(PythonPackageManager.PACKAGE_MANAGEMENT_TOPIC, object : PythonPackageManagementListener {
        // Ignores which SDK changed and refreshes the whole project.
        override fun packagesChanged(sdk: Sdk) = refresh(project)
      })
  }

  override val buildFileName = "setup.py"

  /**
   * Returns the VirtualFile, whereas the provider's moduleScript uses findSetupPy to get the
   * PsiFile.
   */
  override fun findBuildFile(module: Module): VirtualFile? = PyPackageUtil.findSetupPyFile(module)

  override fun getBuildFileSpecificRequirements(module: Module): List<PyRequirement> =
    ReadAction.compute<List<PyRequirement>, Nothing> { PyPackageUtil.findSetupPyRequires(module) } ?: emptyList()

  override fun supports(psiFile: PsiFile): Boolean = findCorrespondingBuildFileProvider().supports(psiFile)

  override fun supports(module: Module): Boolean = findCorrespondingBuildFileProvider().supports(module)

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    findCorrespondingBuildFileProvider().declaredDependencies(psiFile)

  override fun declaredDependencies(module: Module): List<PackageDeclaration> =
    findCorrespondingBuildFileProvider().declaredDependencies(module)

  override fun findCorrespondingBuildFileProvider(): SetupPyBuildFileProvider {
    // Looked up on every call; findExtensionOrFail throws when no SetupPyBuildFileProvider is
    // registered for the project.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(SetupPyBuildFileProvider::class.java, project)
  }
}
