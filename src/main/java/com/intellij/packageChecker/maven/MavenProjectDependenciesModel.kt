/*
 * Builds a package-checker model of a Maven project's dependencies. The constructor subscribes to
 * Maven import events, and every finished import triggers refresh. getAllModules goes through each
 * non-ignored Maven project, looks up its platform module under a read action, and converts its
 * dependency tree into nested Dependency objects whose packages are interned. Each top-level
 * dependency gets a DependencyContext that locates its declaration in the build file, and
 * transitive dependencies reuse their root's context. declaredDependencies is a separate path that
 * reads Maven coordinates from the project's libraries instead of from the Maven tree.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.BuildSystemDependenciesModelBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.messages.MessageBusConnection
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager

class MavenProjectDependenciesModel(
  private val project: Project,
) : BuildSystemDependenciesModelBase(), MavenImportListener {
  private val logger = Logger.getInstance(javaClass)

  /**
   * This is null for non-Maven projects, and getAllModules then returns an empty list without
   * touching the Maven tree.
   */
  private val mavenProjectsManager = if (supports(project)) MavenProjectsManager.getInstance(project) else null

  init {
    // The connection is parented to this model, so the subscription ends when the model is
    // disposed; registering the model with PackageCheckerDisposable ties that disposal to the
    // project-level disposable.
    val connection: MessageBusConnection = project.messageBus.connect(this)
    connection.subscribe(MavenImportListener.TOPIC, this)
    init()
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  /**
   * Recurses through the artifact tree. A node whose package cannot be created is dropped along
   * with its whole subtree, because mapNotNull discards it before its children are visited.
   */
  private fun collectDependencies(
    mavenDependencies: List<MavenArtifactNode>,
    file: VirtualFile,
    module: Module?,
    parentDependencyContext: DependencyContext? = null,
  ): Set<Dependency> {
    val interner = PackagesInterner.getInstance(project)
    return mavenDependencies.mapNotNull { dependencyNode ->
      ProgressManager.checkCanceled()
      val artifact = dependencyNode.artifact
      createPackage(artifact, project)?.run {
        interner.intern(this)
      }?.run {
        // A new context is created only when there is no parent context, which is the top level.
        // For example, with root A and child B, both A and B carry A's context.
        val dependencyContext = parentDependencyContext ?: DependencyContext(project, module, file, null) { f, m, pack ->
          findPackageDeclaration(f, m, pack)
        }
        Dependency(
          this,
          collectDependencies(dependencyNode.dependencies, file, module, dependencyContext),
          dependencyContext
        )
      }
    }.toSet()
  }

  fun findPackageDeclaration(file: VirtualFile, module: Module, pkg: Package): PsiElement? {
    val project = module.project
    val psi = file.findPsiFile(project)
    if (psi != null) {
      // The first declared dependency that matches wins, so duplicate declarations resolve to the
      // earliest one. The result is null when the file has no PSI or nothing matches.
      return declaredDependencies(psi).firstOrNull {
        it.pkg.matches(pkg)
      }?.psiElement
    }

    return null
  }

  /**
   * Any finished import rebuilds the model, whichever Maven projects were imported.
   */
  override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) {
    logger.info("import finished:" + importedProjects.joinToString { it.displayName })
    refresh(project)
  }

  override fun getAllModules(): Iterable<MutableModuleModel> {
    logger.info("Start collecting all modules")
    // The result is empty for non-Maven projects, and also when the Maven tree is not loaded yet.
    val mm = mavenProjectsManager ?: return emptyList()
    mm.projectsTree ?: return emptyList()
    val moduleModels = mm.nonIgnoredProjects.map { mavenProject ->
      ProgressManager.checkCanceled()
      val moduleId = mavenProject.mavenId.key
      // The module lookup reads the project model, so it runs inside a read action.
      val module = ReadAction.compute<Module?, Throwable> { mm.findModule(mavenProject) }
      val buildFile = mavenProject.file
      if (logger.isDebugEnabled) logger.debug("Module: $moduleId, platform module: ${module?.name}, buildFile: $buildFile")
      MutableModuleModel(
        moduleId,
        module,
        buildFile,
        collectDependencies(mavenProject.dependencyTree, mavenProject.file, module).toSet(),
        project
      )
    }
    logger.info("Finish collecting all modules, count of found modules: ${moduleModels.size}")
    return moduleModels
  }

  override fun supports(project: Project): Boolean {
    return ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.MAVEN_SYSTEM_ID)
  }

  override fun supports(psiFile: PsiFile): Boolean {
    // findExtensionOrFail throws if no MavenBuildFileProvider is registered, so a missing provider
    // fails loudly rather than reporting that the file is unsupported.
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(psiFile)
  }

  override fun supports(module: Module): Boolean {
    return BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(module)
  }

  override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
    // All Maven build files share one project-level tracker, so a change to any of them counts as
    // a change for every file.
    return psiFile.project.service<MavenFilesModificationTracker>()
  }

  override fun declaredDependencies(project: ProjectSnapshot): List<Package> {
    return ReadAction.compute<List<Package>, Throwable> {
      scanProjectLibraries()
    }
  }

  private fun scanProjectLibraries(): List<Package> {
    // The LinkedHashSet drops coordinates repeated across modules while keeping the order in which
    // they were first found.
    val allCoordinates = LinkedHashSet<UnifiedCoordinates>()
    val rootModel = OrderEnumerator.orderEntries(project)
    // Returning true from the processor keeps the enumeration going through every library.
    rootModel.forEachLibrary { lib ->
      val gav = getMavenCoordinates(lib)
      if (gav != null) {
        allCoordinates.add(UnifiedCoordinates(gav.groupId, gav.artifactId, gav.version))
      }
      true
    }

    return allCoordinates.toPackages()
  }

  private fun getMavenCoordinates(library: Library): MavenCoordinates? {
    // Only LibraryEx instances whose properties carry Maven coordinates produce a result; any
    // other library yields null and is skipped by the caller.
    if (library is LibraryEx) {
      val properties = library.properties
      if (properties is LibraryWithMavenCoordinatesProperties) {
        return properties.mavenCoordinates
      }
    }
    return null
  }

  private fun Collection<UnifiedCoordinates>.toPackages(): List<Package> {
    val interner = PackagesInterner.getInstance(project)
    return mapNotNull {
      // Coordinates without an artifactId or a version are dropped, so "g:a" with a null version
      // yields no package, while groupId is passed through as is.
      val artifactId = it.artifactId ?: return@mapNotNull null
      val version = it.version ?: return@mapNotNull null

      interner.intern(Package(PackageType.maven, it.groupId, artifactId, version))
    }
  }
}
