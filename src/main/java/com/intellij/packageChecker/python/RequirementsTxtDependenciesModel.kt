/*
 * Supplies the dependency model for requirements.txt files. Construction ties the model's lifetime
 * to the package-checker disposable and subscribes it to Python package management events, which
 * refresh the project on each change. Requirements are read from the module's requirements.txt
 * under a read action. Support and declaration queries go to the RequirementsTxtBuildFileProvider
 * registered for the project, and installed library dependencies come from the module's Python
 * SDK.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackageUtil
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.common.PythonPackageManagementListener
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

internal class RequirementsTxtDependenciesModel(project: Project) :
  PyPIProjectDependenciesModel(project) {

  init {
    // The bus connection below is parented to this model, so disposing the package-checker
    // disposable also drops the subscription.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    project.messageBus.connect(this)
      .subscribe(PythonPackageManager.PACKAGE_MANAGEMENT_TOPIC, object : PythonPackageManagementListener {
        // The sdk argument is ignored: a change in any SDK refreshes the whole project.
        override fun packagesChanged(sdk: Sdk) = refresh(project)
      })
  }

  override val buildFileName = "requirements.txt"

  override fun findBuildFile(module: Module): VirtualFile? = PyPackageUtil.findRequirementsTxt(module)

  override fun getBuildFileSpecificRequirements(module: Module): List<PyRequirement> =
    ReadAction.compute<List<PyRequirement>, Nothing> { PyPackageUtil.getRequirementsFromTxt(module) } ?: emptyList()

  override fun supports(psiFile: PsiFile): Boolean = findCorrespondingBuildFileProvider().supports(psiFile)

  override fun supports(module: Module): Boolean = findCorrespondingBuildFileProvider().supports(module)

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    findCorrespondingBuildFileProvider().declaredDependencies(psiFile)

  override fun declaredDependencies(module: Module): List<PackageDeclaration> =
    findCorrespondingBuildFileProvider().declaredDependencies(module)

  override fun libraryDependencies(module: Module): List<LibraryDependency> {
    val project = module.project

    // A module with no Python SDK reports no library dependencies.
    val sdk = PythonSdkUtil.findPythonSdk(module) ?: return emptyList()
    // Blocks the calling thread on the suspending overload while still honouring progress
    // cancellation.
    return runBlockingCancellable { libraryDependencies(project, sdk) }
  }

  override fun findCorrespondingBuildFileProvider(): RequirementsTxtBuildFileProvider {
    // Looked up again on every call; findExtensionOrFail throws when no
    // RequirementsTxtBuildFileProvider is registered for the project.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(RequirementsTxtBuildFileProvider::class.java, project)
  }
}
