/*
 * Base for models that build each module's dependency set from a single build file. Construction
 * runs the base class's init(). getAllModules then visits every module, finds its build file
 * through the subclass and takes its TOML PSI. It asks the subclass's build-file provider for
 * declarations, turns them into childless Dependency objects via getDependenciesTree and, when the
 * module has source roots, attaches matching source directories. Library dependencies come from
 * the module's Python SDK.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.SourcedDependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.python.utils.sourceDirectories
import com.intellij.packageChecker.python.utils.sourceRootDirectories
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiFile
import com.jetbrains.python.extensions.toPsi
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import org.toml.lang.psi.TomlFile

/**
 * Child coroutines run under a SupervisorJob, so one failing child does not cancel the others.
 */
abstract class TextedPythonDependenciesModel(protected val project: Project)
  : ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(ProjectDependenciesModelBase.javaClass.name)), Disposable {

  init {
    // init() runs inside the constructor, before any subclass property initialisers, so overrides
    // it reaches see those properties unset.
    @Suppress("LeakingThis")
    init()
  }

  abstract fun findCorrespondingBuildFileProvider(): BuildFileProvider

  abstract fun findBuildFile(module: Module): VirtualFile?

  override fun supports(project: Project): Boolean {
    // True as soon as one module is supported; a project with no modules gives false.
    val modules = ProjectUtil.getModules(project)
    for (module in modules) {
      if (findCorrespondingBuildFileProvider().supports(module)) {
        return true
      }
    }
    return false
  }

  override fun supports(psiFile: PsiFile): Boolean = findCorrespondingBuildFileProvider().supports(psiFile)

  override fun supports(module: Module): Boolean = findCorrespondingBuildFileProvider().supports(module)

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    return findCorrespondingBuildFileProvider().declaredDependencies(psiFile)
  }

  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
    module.withDependencies(newDependencies)

  override fun getAllModules(): Iterable<MutableModuleModel> {
    // Checks cancellation per module, so a long module list can be aborted.
    return ModuleManager.getInstance(project).modules.mapNotNull { module ->
      ProgressManager.checkCanceled()

      val virtualBuildFile = findBuildFile(module) ?: return@mapNotNull null
      // Modules with no build file, or whose build file's PSI is not a TomlFile, are left out of
      // the result.
      val psiBuildFile = ReadAction.compute<TomlFile?, Nothing> { virtualBuildFile.toPsi(project) as? TomlFile } ?: return@mapNotNull null

      val sourcesRootDirectory = module.sourceRootDirectories()
      val importedModuleDependencies = findCorrespondingBuildFileProvider().declaredDependencies(
        psiBuildFile)
      val dependencies = getDependenciesTree(importedModuleDependencies, module, virtualBuildFile)
        .let { dependencies ->
        if (sourcesRootDirectory.isNotEmpty()) {
          // Each dependency whose package has source directories under the module's source roots
          // is wrapped in a SourcedDependency; the rest are added unchanged.
          return@let buildSet {
            dependencies.forEach { dependency ->
              val packageSourceDirectory = sourcesRootDirectory.sourceDirectories(dependency.pkg)
              if (packageSourceDirectory.isNotEmpty()) {
                add(SourcedDependency(dependency, packageSourceDirectory))
              }
              else {
                add(dependency)
              }
            }
          }
        }

        // Modules without source roots keep the plain set.
        dependencies
      }


      MutableModuleModel(module.name, module, virtualBuildFile, dependencies, project)
    }
  }


  /**
   * Open for overrides; the default makes one Dependency per declaration with no children, whose
   * context always resolves to that declaration's PSI element whatever arguments it gets.
   */
  protected open fun getDependenciesTree(
    packageDeclarations: List<PackageDeclaration>,
    module: Module,
    virtualBuildFile: VirtualFile,
  ) = packageDeclarations.map { declaration: PackageDeclaration ->
    Dependency(declaration.pkg, emptySet(), DependencyContext(project, module, virtualBuildFile, null) { _, _, _ -> declaration.psiElement })
  }.toSet()

  override fun libraryDependencies(module: Module): List<LibraryDependency> {
    val project = module.project

    // A module with no Python SDK reports no library dependencies.
    val sdk = PythonSdkUtil.findPythonSdk(module) ?: return emptyList()
    return runBlockingCancellable { libraryDependencies(project, sdk) }
  }
}
