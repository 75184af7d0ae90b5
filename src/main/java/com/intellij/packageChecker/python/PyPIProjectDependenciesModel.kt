/*
 * Scans every project module and keeps only modules for which findBuildFile returns a file. For
 * each kept module it turns the declared packages into Dependency entries and collects them in a
 * MutableModuleModel. Subclasses supply the build file name, the build file lookup and the
 * provider. Each dependency is wrapped as a SourcedDependency when its package is found under the
 * module's source roots. The coroutine context passed to the base uses a SupervisorJob, so one
 * failing child job does not cancel its siblings.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.RegistryKeys
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.SourcedDependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.python.transitiveDependencies.VenvTransitiveDependencies
import com.intellij.packageChecker.python.utils.sourceDirectories
import com.intellij.packageChecker.python.utils.sourceRootDirectories
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.python.packaging.PyRequirement
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

abstract class PyPIProjectDependenciesModel(protected val project: Project) : ProjectDependenciesModelBase<MutableModuleModel>(
  SupervisorJob() + CoroutineName(PyPIProjectDependenciesModel::class.java.name)
), Disposable {

  init {
    init()
  }

  abstract val buildFileName: String

  abstract fun findCorrespondingBuildFileProvider(): BuildFileProvider

  abstract fun findBuildFile(module: Module): VirtualFile?

  abstract fun getBuildFileSpecificRequirements(module: Module): List<PyRequirement>

  override fun supports(project: Project): Boolean = ProjectDependenciesModelBase.isModelSupportedByProject(project, buildFileName)

  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
    module.withDependencies(newDependencies)

  /**
   * Modules without a build file are dropped, and cancellation is checked before and after the
   * lookup so a long scan can be interrupted.
   */
  override fun getAllModules(): Iterable<MutableModuleModel> = ModuleManager.getInstance(project).modules.mapNotNull { module ->
    ProgressManager.checkCanceled()

    // This fails when called from the event dispatch thread, so getAllModules must be invoked from
    // a background thread.
    ThreadingAssertions.assertBackgroundThread()

    val buildFile = findBuildFile(module)
                    ?: return@mapNotNull null

    ProgressManager.checkCanceled()

    val packageDeclarations = declaredDependencies(module)

    val sourceRoots = module.sourceRootDirectories()

    val dependencies: Collection<Dependency> =
      if (RegistryKeys.enableVenvTransitiveDependencies) {
        VenvTransitiveDependencies.getAllTransitiveDependencies(packageDeclarations, module, buildFile)
      }
      else {
        packageDeclarations.map {
          Dependency(it.pkg, emptySet(), DependencyContext(module.project, module, buildFile) { _, _, _ -> it.psiElement })
        }
      }

    // Dependencies found under the module's source roots are wrapped together with their source directories
    val moduleDependencies = buildSet<Dependency> {
      dependencies.forEach {
        // Suppose the module has source roots and sourceDirectories(pkg) returns two directories:
        // the dependency is added as a SourcedDependency holding both. If there are no roots, or
        // the result is empty, the plain dependency is added instead.
        if (sourceRoots.isNotEmpty()) {
          val sourceDirectories = sourceRoots.sourceDirectories(it.pkg)
          if (sourceDirectories.isNotEmpty()) {
            add(SourcedDependency(it, sourceDirectories))
            return@forEach
          }
        }
        add(it)
      }
    }

    MutableModuleModel(module.name, module, buildFile, moduleDependencies, project)
  }

}
