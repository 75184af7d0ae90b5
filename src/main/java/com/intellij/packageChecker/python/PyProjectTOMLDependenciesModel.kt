/*
 * Models Python dependencies for modules whose build file is returned by getPyProjectToml, parsing
 * declarations from its TOML PSI with the registered PyProjectTOMLBuildFileProvider. Like the
 * Pipenv model, it registers for disposal with the project's PackageCheckerDisposable and
 * refreshes on every package-management event. The dependency tree depends on the lock files found
 * for the module. A Poetry lock file is checked before a uv lock file, each gated by its own
 * registry flag, and the inherited tree is the fallback.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.RegistryKeys
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.python.transitiveDependencies.PoetryTransitiveDependencies
import com.intellij.packageChecker.python.transitiveDependencies.UvTransitiveDependencies
import com.intellij.packageChecker.python.utils.getPoetryLockFile
import com.intellij.packageChecker.python.utils.getPyProjectToml
import com.intellij.packageChecker.python.utils.getUvLockFile
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.packaging.common.PythonPackageManagementListener
import com.jetbrains.python.packaging.management.PythonPackageManager
import org.toml.lang.psi.TomlFile

class PyProjectTOMLDependenciesModel(project: Project) : TextedPythonDependenciesModel(project), Disposable {

  init {
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)

    // The connection is parented to this model, so it is disconnected on disposal; the sdk passed
    // to the listener is never inspected.
    project.messageBus.connect(this)
      .subscribe(PythonPackageManager.PACKAGE_MANAGEMENT_TOPIC, object : PythonPackageManagementListener {
        override fun packagesChanged(sdk: Sdk) {
          this@PyProjectTOMLDependenciesModel.refresh(project)
        }
      })
  }

  override fun findCorrespondingBuildFileProvider() = BuildFileProvider.EP_NAME.findExtensionOrFail(PyProjectTOMLBuildFileProvider::class.java, project)

  override fun findBuildFile(module: Module): VirtualFile? = module.getPyProjectToml()

  override fun getDependenciesTree(packageDeclarations: List<PackageDeclaration>, module: Module, virtualBuildFile: VirtualFile): Set<Dependency> =
    if (module.getPoetryLockFile() != null && RegistryKeys.enablePoetryTransitiveDependencies) {
      PoetryTransitiveDependencies.getAllTransitiveDependencies(packageDeclarations, module, virtualBuildFile)
    }
    else if (module.getUvLockFile() != null && RegistryKeys.enableUvTransitiveDependencies) {
      UvTransitiveDependencies.getAllTransitiveDependencies(packageDeclarations, module, virtualBuildFile)
    }
    else {
      super.getDependenciesTree(packageDeclarations, module, virtualBuildFile)
    }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> {
    // Reading PSI requires a read action. If no file is found, or its PSI is not a TomlFile, an
    // empty list is returned without consulting the provider.
    val pyProjectTOML = ReadAction.compute<TomlFile?, RuntimeException> { module.getPyProjectToml()?.toPsi(project) as? TomlFile }
                        ?: return emptyList()

    val buildFileProvider = findCorrespondingBuildFileProvider()
    return buildFileProvider.declaredDependencies(pyProjectTOML)
  }
}
