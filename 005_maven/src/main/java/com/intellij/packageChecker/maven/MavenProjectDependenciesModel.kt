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
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.BuildSystemDependenciesModelBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.PackageType
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager

class MavenProjectDependenciesModel(private val project: Project) : BuildSystemDependenciesModelBase(),
  MavenImportListener {
  private val logger = Logger.getInstance(javaClass)

  /**
   * Stays null for non-Maven projects, so getAllModules then returns an empty list without
   * touching the Maven tree.
   */
  private val mavenProjectsManager = if (supports(project))
    MavenProjectsManager.getInstance(project) else null

  /**
   * Subscribing before init() means an import finishing during initialisation still triggers
   * refresh; this model is disposed together with the project's PackageCheckerDisposable.
   */
  init {
    project.messageBus.connect().subscribe(MavenImportListener.TOPIC, this)
    this.init()
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
  }

  override fun getAllModules(): Iterable<MutableModuleModel> {
    logger.info("Start collecting all modules")

    val moduleModels = mavenProjectsManager?.projectsTree?.let {
      mavenProjectsManager.nonIgnoredProjects.mapNotNull { mavenProject ->
        ProgressManager.checkCanceled()

        // The validity check and module lookup run inside one read action. A project whose file is
        // invalid or belongs to no module is skipped.
        val module = ReadAction.compute<Module?, Throwable> {
          if (!mavenProject.file.isValid) return@compute null
          ProjectFileIndex.getInstance(project).getModuleForFile(mavenProject.file)
        } ?: return@mapNotNull null

        val moduleId = mavenProject.mavenId.key
        val buildFile = mavenProject.file

        if (logger.isDebugEnabled) logger.debug("Module: $moduleId, platform module: ${module.name}, buildFile: $buildFile")
        val dependencies = collectDependencies(mavenProject.dependencyTree, mavenProject.file, module)
        MutableModuleModel(module.name, module, buildFile, dependencies.toSet(), project)
      }
    } ?: return emptyList()

    logger.info("Finish collecting all modules, count of found modules: ${moduleModels.size}")
    return moduleModels
  }

  override fun supports(project: Project) = ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.MAVEN_SYSTEM_ID)
  override fun supports(psiFile: PsiFile) = BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(psiFile)
  override fun supports(module: Module) = BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project).supports(module)

  override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
    // One project-level tracker serves every build file.
    return psiFile.project.service<MavenFilesModificationTracker>()
  }

  /**
   * Coordinates come from the project's library order entries, not the Maven dependency tree used
   * by getAllModules.
   */
  override fun declaredDependencies(project: ProjectSnapshot): List<Package> {
    return scanProjectLibraries()
  }

  private fun collectDependencies(mavenDependencies: List<MavenArtifactNode>,
                                  file: VirtualFile,
                                  module: Module,
                                  parentDependencyContext: DependencyContext? = null): Set<Dependency> {
    return mavenDependencies.mapNotNull {
      ProgressManager.checkCanceled()

      createPackage(it.artifact, project)?.let { pkg ->
        val dependencyContext = parentDependencyContext ?: DependencyContext(project, module, file, null) { file, module, pkg ->
          findPackageDeclaration(file, module, pkg)
        }
        Dependency(pkg, collectDependencies(it.dependencies, file, module, dependencyContext), dependencyContext)
      }
    }.toSet()
  }

  private fun findPackageDeclaration(file: VirtualFile, module: Module, pkg: Package): PsiElement? {
    val file = file.findPsiFile(module.project) ?: return null
    // Takes the first declared dependency that matches, so duplicate declarations resolve to the
    // earliest one.
    return declaredDependencies(file).firstOrNull { it.pkg.matches(pkg) }?.psiElement
  }

  override fun importFinished(importedProjects: MutableCollection<MavenProject>, newModules: MutableList<Module>) {
    logger.info("import finished:" + importedProjects.joinToString { it.displayName })
    // Every finished Maven import triggers a full refresh.
    refresh(project)
  }

  private fun scanProjectLibraries(): List<Package> {
    // Deduplicates coordinates shared by several modules while keeping first-seen order.
    val allCoordinates = LinkedHashSet<UnifiedCoordinates>()
    val orderEnumerator = OrderEnumerator.orderEntries(project)
    orderEnumerator.forEachLibrary { lib ->
      val gav = getMavenCoordinates(lib)
      if (gav != null) {
        allCoordinates.add(UnifiedCoordinates(gav.groupId, gav.artifactId, gav.version))
      }
      // Returning true continues the enumeration over the remaining libraries.
      true
    }

    return allCoordinates.toPackages()
  }

  private fun getMavenCoordinates(library: Library): MavenCoordinates? {
    // Only LibraryEx exposes properties; other libraries contribute no coordinates.
    if (library !is LibraryEx) {
      return null
    }

    val libraryProperties = library.properties

    return if (libraryProperties is LibraryWithMavenCoordinatesProperties) {
      libraryProperties.mavenCoordinates
    } else null
  }

  private fun Collection<UnifiedCoordinates>.toPackages(): List<Package> {
    return mapNotNull {
      // Coordinates without an artifactId or version are dropped; a null groupId is passed
      // through.
      val artifactId = it.artifactId ?: return@mapNotNull null
      val version = it.version ?: return@mapNotNull null

      Package.create(
        project,
        PackageType.maven,
        it.groupId,
        artifactId,
        version,
      )
    }
  }
}
