/*
 * Tests the Maven dependencies model and MavenBuildFileProvider on the Java sample, whose
 * maven-app module has a pom. The model gives one module per Maven project, with its dependency
 * tree, and rebuilds when an import finishes. The provider recognizes the imported pom, lists
 * direct and transitive packages and what pulls each one in, and gives colors-js-port a version. A
 * last test checks that cached declarations persist until the change tracker sees an edit.
 */
package com.intellij.packageChecker.maven

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.java.javaSample
import com.intellij.packageChecker.java.model
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.jetbrains.idea.maven.model.MavenId
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.project.MavenProjectsTree

class MavenTest {
  @TempDir
  lateinit var dir: Path

  private val project by lazy { javaSample(dir) }
  private val model by lazy { project.model<MavenProjectDependenciesModel>() }
  private val provider by lazy { BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, project) }
  private val module get() = ModuleManager.getInstance(project).modules.single { it.name == "maven-app" }
  /**
   * This getter asks the provider for maven-app's pom on each use, and the !! fails the test if
   * there is none.
   */
  private val pom get() = provider.moduleScript(module)!!

  @Test
  fun `each Maven project gives a module with its whole tree, and an import refreshes it`() {
    val mavenModule = runBlocking { model.awaitModules() }.single()
    assertEquals("org.example:maven-app:1.0", mavenModule.id)
    val text = mavenModule.dependencies.single { it.pkg.name == "commons-text" }
    // commons-lang3 appears as a child of commons-text in the tree.
    assertEquals(listOf("commons-lang3"), text.dependencies.map { it.pkg.name })
    assertTrue(text.context.findDeclaration(text.pkg)!!.text.contains("<artifactId>commons-text</artifactId>"))
    // findDeclaration finds the pom element for the direct commons-text, but null for its
    // transitive child.
    assertNull(text.context.findDeclaration(text.dependencies.single().pkg))
    assertEquals(listOf("gson", "event-stream-utils"), model.declaredDependencies(ProjectSnapshot(project)).map { it.name })

    val manager = MavenProjectsManager.getInstance(project)
    // The tree is replaced with version 2.0 of the same pom, and firing importFinished makes the
    // model rebuild. The id then ends in 2.0.
    manager.projectsTree = MavenProjectsTree(listOf(MavenProject(pom.virtualFile, MavenId("org.example", "maven-app", "2.0"), emptyList())))
    project.messageBus.syncPublisher(MavenImportListener.TOPIC).importFinished(manager.nonIgnoredProjects, emptyList())
    assertEquals("org.example:maven-app:2.0", runBlocking { model.awaitModules() }.single().id)
  }

  @Test
  fun `a project that isn't Maven gets no modules`() {
    // This is a second Project on the same directory with only a plain module, so it has no Maven
    // projects.
    val plain = Project(dir)
    ModuleManager.getInstance(plain).addModule(Module("core", plain))
    val mavenModel = ProjectDependenciesModels.EP_NAME.getExtensions(plain).filterIsInstance<MavenProjectDependenciesModel>().single()
    assertFalse(mavenModel.supports(plain))
    assertEquals(emptyList(), runBlocking { mavenModel.awaitModules() })
  }

  @Test
  fun `the provider tells an imported pom, lists its packages and roots, and fills a missing version`() {
    assertTrue(provider.supports(pom))
    // The provider does not accept an .iml file.
    assertFalse(provider.supports(PsiFile(VirtualFile(dir.resolve("plain/core.iml")), project)))
    assertEquals(setOf("commons-text", "commons-lang3", "colors-js-port", "event-stream-utils"), provider.importedPackages(module).map { it.name }.toSet())
    assertEquals(provider.importedPackages(module), provider.importedPackages(pom))

    // Passing no packages gives the same map as asking by module.
    val roots = provider.getRoots(pom, emptyList())
    assertEquals(roots, provider.getRoots(module))
    // commons-lang3 is reached through both commons-text and colors-js-port, while the directly
    // declared commons-text has no roots.
    assertEquals(setOf("commons-text", "colors-js-port"), roots.entries.single { it.key.name == "commons-lang3" }.value.map { it.name }.toSet())
    assertEquals(emptyList(), roots.entries.single { it.key.name == "commons-text" }.value)

    assertEquals("1.4.1", provider.declaredDependencies(pom).single { it.pkg.name == "colors-js-port" }.pkg.version)
  }

  @Test
  fun `cached declarations are dropped when the tracker changes`() {
    val pomFile = pom
    val before = model.declaredDependencies(pomFile)
    // Writing on disk behind the virtual file's back leaves the cache as it was, so the old result
    // is returned.
    Files.writeString(pomFile.virtualFile.toNioPath(), pomFile.text.replace("1.10.0", "1.11.0"))
    assertEquals(before, model.declaredDependencies(pomFile))
    // Writing through the virtual file is seen by the tracker, so the next call rereads the pom
    // and finds 1.11.0.
    pomFile.virtualFile.writeText(pomFile.text)
    assertEquals("1.11.0", model.declaredDependencies(pomFile).first().pkg.version)
  }
}
