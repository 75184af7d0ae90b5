package com.intellij.packageChecker.java

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiFile
import com.intellij.util.Function
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failing child coroutine from cancelling the others.
 */
class IntellijModuleProjectDependenciesModel(private val project: Project) : ProjectDependenciesModelBase<IJModuleModel>(
  SupervisorJob() + CoroutineName(IntellijModuleProjectDependenciesModel::class.java.name)
), ModuleListener {
  init {
    // Subscribing before init() means module changes that happen during the initial load still
    // reach this listener.
    project.messageBus.connect(this).subscribe(ModuleListener.TOPIC, this)
    init()
    // Ties this model's lifetime to the plugin's per-project disposable, so it is disposed with
    // it.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  override fun modulesAdded(project: Project, modules: List<Module>) {
    modules.forEach { addedModule ->
      if (shouldProcess(addedModule)) {
        createModule(addedModule).also(::addModule)
      }
    }
  }

  // Skips modules imported by Gradle or supported by the Maven build file provider.
  fun shouldProcess(module: Module): Boolean {
    if (module.isDisposed) {
      return false
    }

    val externalSystemId = try {
      ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId()
    } catch (e: Exception) {
      Logger.getInstance(IntellijModuleProjectDependenciesModel::class.java)
        .error("Can't get externalSystemId for module: $module, module.isLoaded: ${module.isLoaded}, module.project: ${module.project}, module.file: ${module.moduleFile}", e)
      return false
    }
    // Gradle modules and Maven-supported modules are left to their own models; only the rest are
    // tracked here.
    return ProjectDependenciesModels.GRADLE_SYSTEM_ID.id != externalSystemId &&
           BuildFileProvider.EP_NAME.getExtensions(project).none { it.id == "maven" && it.supports(module) }
  }

  override fun modulesRenamed(project: Project, modules: List<Module>, oldNameProvider: Function<in Module, String>) {
    // The module id is built from the name, so a rename rebuilds every module rather than patching
    // one.
    refresh()
  }

  private fun createModule(module: Module): IJModuleModel {
    // For example, a module named "core" gets the id "core IJ module".
    return IJModuleModel(module.name + " IJ module", module, collectDependencies(module).toSet(), project)
  }

  private fun collectDependencies(module: Module): Iterable<Dependency> {
    val dependencies = ArrayList<Dependency>()
    // A disposed module has no usable root model, so it contributes no dependencies.
    if (module.isDisposed) {
      return dependencies
    }
    val moduleOrderEnumerator = ModuleRootManager.getInstance(module).orderEntries()
    moduleOrderEnumerator.forEachLibrary { library ->
      createPackage(library)?.let {
        dependencies += Dependency(it, emptySet(), DependencyContext(project, module, null, library))
      }
      // Libraries that can't be mapped to a package are skipped; returning true keeps the iteration going.
      true
    }

    return dependencies
  }

  override fun moduleRemoved(project: Project, module: Module) {
    refresh()
  }

  /**
   * Keeps the id and platform module and swaps in only the dependencies.
   */
  override fun copyModule(module: IJModuleModel, newDependencies: Iterable<Dependency>) =
    IJModuleModel(module.id, module.platformModule, newDependencies.toSet(), project)

  /**
   * Rebuilt on every access from the current module list; nothing is cached.
   */
  override fun getAllModules(): Iterable<IJModuleModel> = ModuleManager.getInstance(project).modules.filter { shouldProcess(it) }.map { createModule(it) }

  override fun supports(project: Project): Boolean {
    return ModuleManager.getInstance(project).modules.any { supports(it) }
  }

  override fun supports(psiFile: PsiFile): Boolean =
    BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(psiFile)

  override fun supports(module: Module): Boolean =
    BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(module)

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).declaredDependencies(psiFile)

  override fun declaredDependencies(module: Module): List<PackageDeclaration> =
    ReadAction.compute<List<PackageDeclaration>, RuntimeException> {
      val jpsFileProvider = BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project)
      // A module without a script declares nothing.
      jpsFileProvider.moduleScript(module)?.let { jpsFileProvider.declaredPackages(it, module) } ?: emptyList()
    }
}
