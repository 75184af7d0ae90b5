// Stand-in for the IDE's Maven support: the Maven projects that an import produced (each pom, its id
// and its resolved dependency tree), which module each belongs to, and the topic that tells of a
// finished import. It resolves nothing itself.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId

class MavenProject(val file: VirtualFile, val mavenId: MavenId, val dependencyTree: List<MavenArtifactNode>) {
  val displayName: String get() = mavenId.artifactId ?: file.path

  /** Every artifact of the dependency tree, once. */
  val dependencies: List<MavenArtifact>
    get() = generateSequence(dependencyTree) { level -> level.flatMap { it.dependencies }.ifEmpty { null } }
      .flatten().map { it.artifact }.distinct().toList()
}

class MavenProjectsTree(val projects: List<MavenProject>, val ignored: Set<MavenProject> = emptySet())

class MavenProjectsManager(private val project: Project) {
  @Volatile
  var projectsTree: MavenProjectsTree? = null

  val nonIgnoredProjects: List<MavenProject>
    get() = projectsTree?.let { tree -> tree.projects.filter { it !in tree.ignored } } ?: emptyList()

  fun findProject(file: VirtualFile): MavenProject? = projectsTree?.projects?.firstOrNull { it.file == file }

  fun findProject(module: Module): MavenProject? = projectsTree?.projects?.firstOrNull { findModule(it) == module }

  fun findModule(mavenProject: MavenProject): Module? = ProjectFileIndex.getInstance(project).getModuleForFile(mavenProject.file)

  companion object {
    fun getInstance(project: Project): MavenProjectsManager = project.getService(MavenProjectsManager::class.java)
  }
}

interface MavenImportListener {
  fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>)

  companion object {
    @JvmField
    val TOPIC = Topic(MavenImportListener::class.java)
  }
}
