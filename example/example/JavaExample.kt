/*
 * Builds a Java project with three modules: a plain one whose libraries come from the coordinates
 * in core.iml, a Gradle one, and a Maven one with a resolved artifact tree built in memory. It
 * prints every dependencies model's module trees and collects each package seen at any depth. It
 * then asks the Maven build file provider about the pom. main passes the returned set on to
 * lookup.
 */
package example

import com.intellij.buildsystem.model.findDeclaredDependencies
import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.maven.MavenBuildFileProvider
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.project.MavenProjectsTree

/**
 * Does the IDE's part for the sample under [dir] (a copy of example/sample/java): loads the plain
 * module from its .iml file, a Gradle module, and the Maven project with the tree an import resolved.
 */
fun javaSampleProject(dir: Path): Project {
  val project = Project(dir)
  val iml = VirtualFile(dir.resolve("plain/core.iml"))
  // Each coordinate triple is destructured, and any null part throws at the !! before a library is
  // made.
  val libraries = findDeclaredDependencies(PsiManager.getInstance(project).findFile(iml)!!).map {
    val (groupId, artifactId, version) = it.unifiedDependency.coordinates
    LibraryEx(artifactId, LibraryWithMavenCoordinatesProperties(MavenCoordinates(groupId!!, artifactId!!, version!!)))
  } + LibraryEx("local-tools")
  val pom = VirtualFile(dir.resolve("maven/pom.xml"))
  ModuleManager.getInstance(project).apply {
    addModule(Module("core", project, iml, libraries = libraries))
    addModule(Module("gradle-app", project, contentRoots = listOf(VirtualFile(dir.resolve("gradle"))), externalSystemId = "GRADLE"))
    addModule(Module("maven-app", project, contentRoots = listOf(pom.parent!!), externalSystemId = "Maven"))
  }
  // The tree has five nodes but four distinct coordinates, because commons-lang3 3.12.0 sits under
  // both roots, at depth two and three.
  val tree = listOf(
    node("org.apache.commons:commons-text:1.10.0", node("org.apache.commons:commons-lang3:3.12.0")),
    node("org.example:colors-js-port:1.4.1", node("org.example:event-stream-utils:3.3.6", node("org.apache.commons:commons-lang3:3.12.0"))),
  )
  // The tree holds one Maven project, keyed to the same pom that the maven-app module's content
  // root contains.
  MavenProjectsManager.getInstance(project).projectsTree = MavenProjectsTree(listOf(MavenProject(pom, MavenId("org.example", "maven-app", "1.0"), tree)))
  return project
}

/**
 * Parses "group:artifact:version"; destructuring throws IndexOutOfBoundsException for fewer than
 * three parts and ignores any extra.
 */
private fun node(gav: String, vararg children: MavenArtifactNode): MavenArtifactNode {
  val (groupId, artifactId, version) = gav.split(":")
  return MavenArtifactNode(MavenArtifact(groupId, artifactId, version), children.toList())
}

/** Prints the models of the Java sample and the Maven provider's answers; answers every package found. */
fun javaExample(dir: Path): Set<Package> {
  val project = javaSampleProject(dir)
  val found = mutableSetOf<Package>()
  // Recurses with two more spaces per level, so a package reached twice prints twice but is stored
  // once in found.
  fun print(dependency: Dependency, indent: String) {
    found += dependency.pkg
    println("$indent${dependency.pkg}")
    dependency.dependencies.forEach { print(it, "$indent  ") }
  }
  for (model in ProjectDependenciesModels.getInstance(project).models) {
    println("== ${model.javaClass.simpleName}")
    for (module in runBlocking { model.awaitModules() }) {
      println("module ${module.id}")
      module.dependencies.forEach { print(it, "  ") }
      // The declared list prints only for modules that have a platform module and declare
      // something.
      module.platformModule?.let { model.declaredDependencies(it) }?.takeIf { it.isNotEmpty() }?.let { println("  declared: ${it.map { d -> d.pkg }}") }
    }
  }
  val maven = BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project)
  // single throws unless exactly one module is supported by the Maven provider.
  val module = ModuleManager.getInstance(project).modules.single { maven.supports(it) }
  val pom = maven.moduleScript(module)!!
  println("== Maven build file ${pom.name}")
  println("declared: ${maven.declaredDependencies(pom).map { it.pkg }}")
  println("imported: ${maven.importedPackages(pom)}")
  println("roots: ${maven.getRoots(module)}")
  // Every model's declarations for the whole project, flattened into one list.
  println("project libraries: ${ProjectDependenciesModels.getInstance(project).models.flatMap { it.declaredDependencies(ProjectSnapshot(project)) }}")
  // Disposed before returning, because found keeps only packages and no project objects.
  project.dispose()
  return found
}
