package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiFile
import com.intellij.util.Function
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failing child coroutine from cancelling the others.
 */
class IntellijModuleProjectDependenciesModel(private val project: Project) : ProjectDependenciesModelBase<IJModuleModel>(
  SupervisorJob() + CoroutineName(IntellijModuleProjectDependenciesModel::class.java.name)
), ModuleListener {
  init {
    // Subscribing before init() means module events raised while the initial model is built are
    // also delivered to this listener.
    val connect: MessageBusConnection = project.getMessageBus().connect()
    connect.subscribe(ModuleListener.TOPIC, this)

    init()

    // Ties this model's lifetime to the project's PackageCheckerDisposable, so it is disposed
    // along with it.
    Disposer.register(
      PackageCheckerDisposable.getInstance(project),
      this
    );
  }

  fun supports(project: Project): Boolean {
    return ModuleManager.getInstance(project).modules.any { supports(it) }
  }

  fun supports(psiFile: PsiFile): Boolean {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(psiFile)
  }

  fun supports(module: Module): Boolean {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).supports(module)
  }

  fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project).declaredDependencies(psiFile)
  }

  fun declaredDependencies(module: Module): List<PackageDeclaration> {
    val jpsFileProvider = BuildFileProvider.EP_NAME.findExtensionOrFail(JpsBuildFileProvider::class.java, project)
    // A module without a build script declares nothing, so the result is an empty list.
    return jpsFileProvider.moduleScript(module)?.let {
      jpsFileProvider.declaredPackages(it, module)
    } ?: listOf()
  }

  private fun createModule(module: Module): IJModuleModel {
    return IJModuleModel(
      "${module.name} IJ module",
      module,
      collectDependencies(module),
      project
    )
  }

  private fun collectDependencies(module: Module): Set<Dependency> {
    // A disposed module has no usable root model, so it contributes no dependencies.
    if (module.isDisposed) return emptySet()

    return buildSet {
      ModuleRootManager.getInstance(module).orderEntries().forEachLibrary {
        addLibraryDependency(
          this@buildSet,
          module,
          it
        )
      }
    }
  }

  // Libraries that can't be mapped to a package are skipped; returning true keeps the iteration going.
  private fun addLibraryDependency(collectedDependencies: MutableSet<Dependency>, module: Module, library: Library): Boolean {
    val p = createPackage(library, project) ?: return true

    return Dependency(p, emptySet(), DependencyContext(project, module, null, library))
      .let { collectedDependencies.add(it) }
  }


  override fun modulesAdded(project: Project, modules: List<Module>) {
    modules.forEach {
      if (supports(it)) {
        addModule(createModule(it))
      }
    }
  }

  /**
   * The module id embeds the name (e.g. "core IJ module"), so a rename needs a full refresh rather
   * than an in-place update.
   */
  override fun modulesRenamed(project: Project, modules: List<Module>, oldNameProvider: Function<in Module, String>) {
    refresh()
  }

  override fun moduleRemoved(project: Project, module: Module) {
    refresh()
  }

  /**
   * Keeps the id and platform module and replaces only the dependencies; duplicates in
   * newDependencies collapse through toSet().
   */
  override fun copyModule(module: IJModuleModel, newDependencies: Iterable<Dependency>): IJModuleModel {
    return IJModuleModel(
      module.id,
      module.platformModule,
      newDependencies.toSet(),
      project
    )
  }

  /**
   * Rebuilt on every access from the current module list; nothing is cached.
   */
  val allModules: Iterable<IJModuleModel> get() {
    return ModuleManager.getInstance(project).modules.filter { supports(it) }.map { createModule(it) }
  }


}
