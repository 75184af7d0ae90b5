package com.intellij.packageChecker.model.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.psi.PsiFile
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The modules of one kind of project and their dependency trees. Modules are loaded off the UI
 * thread in the model's coroutine scope, one load after the other, on init() and on every refresh;
 * disposing the model cancels its scope.
 */
abstract class ProjectDependenciesModelBase<T : MutableModuleModel>(coroutineContext: CoroutineContext) : Disposable {
  private val scope = CoroutineScope(coroutineContext + Dispatchers.Default.limitedParallelism(1))

  @Volatile
  private var modules: List<T> = emptyList()

  @Volatile
  private var load: Job? = null

  abstract fun supports(project: Project): Boolean

  abstract fun supports(psiFile: PsiFile): Boolean

  abstract fun supports(module: Module): Boolean

  abstract fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration>

  abstract fun declaredDependencies(module: Module): List<PackageDeclaration>

  open fun declaredDependencies(project: ProjectSnapshot): List<Package> = emptyList()

  open fun libraryDependencies(module: Module): List<LibraryDependency> = emptyList()

  abstract fun getAllModules(): Iterable<T>

  abstract fun copyModule(module: T, newDependencies: Iterable<Dependency>): T

  fun init() = refresh()

  /** Loads the modules anew; [project] is the one whose change asked for it. */
  fun refresh(@Suppress("UNUSED_PARAMETER") project: Project? = null) {
    load = scope.launch { modules = getAllModules().toList() }
  }

  fun addModule(module: T) {
    load = scope.launch { modules = modules.filter { it.id != module.id } + module }
  }

  /** Waits for the loads asked for so far, then answers the modules. */
  suspend fun awaitModules(): List<T> {
    load?.join()
    return modules
  }

  override fun dispose() = scope.cancel()

  companion object {
    /** A project is supported when one of its modules holds [buildFileName] in a content root. */
    fun isModelSupportedByProject(project: Project, buildFileName: String): Boolean =
      ModuleManager.getInstance(project).modules.any { module ->
        ModuleRootManager.getInstance(module).contentRoots.any { it.findChild(buildFileName) != null }
      }
  }
}
