/*
 * Adapts Maven project data to the package checker's build-file interface. Each pom file or module
 * is resolved to its MavenProject through MavenProjectsManager, and that project's resolved
 * dependencies or dependency tree are turned into Package values by createPackage. Lookups that
 * find no Maven project give an empty result or null instead of failing. The file-based and
 * module-based root lookups share one private tree walk, so both build roots the same way.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.java.BuildFileProviderBase
import com.intellij.packageChecker.java.rootDependencies
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.utils.MavenUtil

@Suppress("UNUSED_PARAMETER")
internal class MavenBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  override val id: String
    get() = "maven"

  override fun supports(file: PsiFile): Boolean {
    // A file is supported only if it is a Maven project file and also lies in a module that Maven
    // manages; if either check fails, the result is false.
    return MavenDomUtil.isProjectFile(file) && MavenDomUtil.findContainingMavenizedModule(file) != null
  }

  override fun importedPackages(file: PsiFile): List<Package> {
    val mavenProject = MavenProjectsManager.getInstance(project)
      .findProject(file.virtualFile) ?: return emptyList()
    // mapNotNull drops artifacts for which createPackage gives null. checkCanceled lets a
    // cancelled background run stop between artifacts.
    return mavenProject.dependencies.mapNotNull { artifact ->
      ProgressManager.checkCanceled()
      createPackage(artifact, project)
    }
  }

  override fun importedPackages(module: Module): List<Package> {
    val mavenProject = MavenProjectsManager.getInstance(project)
      .findProject(module) ?: return emptyList()
    return mavenProject.dependencies.mapNotNull {
      ProgressManager.checkCanceled()
      createPackage(it, project)
    }
  }

  override fun getModule(file: PsiFile): Module? {
    val module = MavenDomUtil.findContainingMavenizedModule(file)

    if (module == null) {
      logger<MavenBuildFileProvider>().warn("Not a Maven module by file: " + file.name)
    }

    return module
  }

  override fun supports(module: Module): Boolean {
    return MavenUtil.isMavenModule(module)
  }

  /**
   * pkgs is not read. Roots come from the whole Maven project that owns the file. A file with no
   * virtual file, or with no Maven project, gives an empty map.
   */
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    return getRoots(MavenProjectsManager
                      .getInstance(project)
                      .findProject(file.virtualFile ?: return emptyMap()) ?: return emptyMap())
  }

  override fun getRoots(module: Module): Map<Package, List<Package>> {
    return getRoots(MavenProjectsManager
                      .getInstance(project)
                      .findProject(module) ?: return emptyMap())
  }

  private fun getRoots(mavenProject: MavenProject): Map<Package, List<Package>> {
    // rootDependencies gets the tree, a mapper from each node to a Package, and a child accessor
    // that treats a null node as having no children.
    return rootDependencies(mavenProject.dependencyTree,
                            { createPackage(it.artifact, project) },
                            { it?.dependencies ?: emptyList() })
  }

  override fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? {
    val mavenProject = MavenProjectsManager.getInstance(project)
                         .findProject(module) ?: return null
    // Only the nodes held directly in the dependencyTree list are searched, matched on groupId and
    // artifactId. The first match supplies the version.
    return mavenProject.dependencyTree
             .find {
               it.artifact.groupId == unifiedDependency.coordinates.groupId && it.artifact.artifactId == unifiedDependency.coordinates.artifactId
             }?.artifact?.version
  }

  fun moduleScript(module: Module): PsiFile? {
    val buildFile = MavenProjectsManager.getInstance(project).findProject(module)?.file ?: return null
    // Gives null before asking PsiManager when the project is disposed or the build file is no
    // longer valid.
    if (project.isDisposed || !buildFile.isValid) return null
    return PsiManager.getInstance(project).findFile(buildFile)
  }
}
