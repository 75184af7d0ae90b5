package com.intellij.packageChecker.maven

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.model.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.project.MavenProjectsManager

/** The package of a Maven artifact, shared through the project's interner; null without artifactId or version. */
fun createPackage(artifact: MavenArtifact, project: Project): Package? {
  val artifactId = artifact.artifactId ?: return null
  val version = artifact.version ?: return null
  return project.service<PackagesInterner>().intern(Package(PackageType.maven, artifact.groupId, artifactId, version))
}

/**
 * Changes whenever one of the imported Maven projects' build files does.
 */
class MavenFilesModificationTracker(private val project: Project) : ModificationTracker {
  override val modificationCount: Long
    get() = MavenProjectsManager.getInstance(project).projectsTree?.projects?.sumOf { it.file.modificationStamp } ?: 0
}
