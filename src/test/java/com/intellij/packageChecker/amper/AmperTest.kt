/*
 * Tests Amper support on a temporary directory. The sync helper stores a synced Amper model for
 * module.yaml and registers one platform module. Each test then checks one of three things: the
 * dependencies model, that model's reaction to sync events and disposal, or AmperBuildFileProvider
 * reading and editing the YAML. Tests write their YAML files before calling sync, because the
 * model and the provider read both the files and the synced notations.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.AmperModel.Fragment.Notation.MavenDependency
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.platform.backend.workspace.VirtualFileUrl
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AmperTest {
    @TempDir
    lateinit var dir: Path

    private val project by lazy { Project(dir) }
    private val modules get() = ModuleManager.getInstance(project)
    /**
     * This throws, failing the test, when no AmperBuildFileProvider extension is registered for
     * the project.
     */
    private val provider get() = BuildFileProvider.EP_NAME.findExtensionOrFail(AmperBuildFileProvider::class.java, project)

    private fun write(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)

    /**
     * This gives null when the notation is not group:artifact:version, as the last test shows.
     */
    private fun pkg(coordinates: String) = createPackage(project, MavenDependency(coordinates))

    /** As a sync of module.yaml leaves it: fragment jvm with platform module app.jvm, android with none. */
    private fun sync(vararg notations: String): VirtualFile {
        val file = VirtualFile(dir.resolve("module.yaml"))
        // Only the first call adds app.jvm, so a second sync in the same test still leaves one
        // module.
        if (modules.modules.isEmpty()) modules.addModule(Module("app.jvm", project, file))
        AmperProjectManager.getInstance(project).isAmperProject = true
        // Both fragments get the same notations, but only jvm names a platform module. For
        // example, sync("g:a:1") gives jvm with [g:a:1] on app.jvm and android with [g:a:1] on no
        // module.
        val fragments = listOf("jvm" to "app.jvm", "android" to null).map { AmperModel.Fragment(it.first, notations.map(::MavenDependency), it.second) }
        // The stub's findAmperModuleFile and findAmperModuleForModuleFile match modules to
        // module.yaml through this URL.
        project.syncedAmperModel = AmperModel(listOf(AmperModel.Module("app", VirtualFileUrl(file.toNioPath().toUri().toString()), fragments)))
        return file
    }

    @Test
    fun `model of a sync`() {
        write("module.yaml", "apply:\n  - t.module-template.yaml\ndependencies:\n  - g:a:1\n")
        write("t.module-template.yaml", "test-dependencies@jvm:\n  - g:t:2: exported\n")
        // g:t:2 is declared only in the applied template. g:undeclared:3 is synced but written in
        // no file, and the expected list below leaves it out.
        val file = sync("g:a:1", "g:t:2", "g:undeclared:3")
        val model = ProjectDependenciesModels.getInstance(project).models.filterIsInstance<AmperProjectDependenciesModel>().single()
        // One module is expected even though two fragments were synced.
        val module = runBlocking { model.awaitModules() }.single()
        assertEquals(listOf("app.jvm", file), listOf(module.id, module.buildFile))
        assertEquals(listOf(pkg("g:a:1"), pkg("g:t:2")), module.dependencies.map { it.pkg })
        val t = module.dependencies.last()
        // The declaration of g:t:2 is found in the template, and its text is the bare notation
        // without the ": exported" suffix.
        assertEquals(listOf("t.module-template.yaml", "g:t:2"), listOf(t.context.file!!.name, t.context.findDeclaration(t.pkg)!!.text))

        // A sync with fewer notations is only picked up after the sync-finished event below
        // reaches the model. awaitModules then returns the shorter list.
        sync("g:a:1")
        project.messageBus.syncPublisher(AmperSyncListener.TOPIC).syncFinishedSuccessfully(AmperSyncTaskDescriptor())
        assertEquals(listOf(pkg("g:a:1")), runBlocking { model.awaitModules() }.single().dependencies.map { it.pkg })
    }

    @Test
    fun `a disposed model no longer listens to syncs`() {
        // This call creates the models, so there are listeners for the disposal to remove.
        ProjectDependenciesModels.EP_NAME.getExtensions(project)
        // Disposing the plug-in's project-level parent must disconnect every Amper sync listener.
        Disposer.dispose(PackageCheckerDisposable.getInstance(project))
        assertEquals(emptyList<Any>(), project.messageBus.connections.flatMap { it.listeners(AmperSyncListener.TOPIC) })
    }

    @Test
    fun `a Gradle project with Amper files at its root is supported`() {
        val model = ProjectDependenciesModels.EP_NAME.getExtensions(project).filterIsInstance<AmperProjectDependenciesModel>().single()
        // A Gradle module alone does not make the model support the project; a module.yaml at the
        // root does.
        modules.addModule(Module("app", project, externalSystemId = "GRADLE"))
        assertEquals(false, model.supports(project))
        write("module.yaml", "")
        assertEquals(true, model.supports(project))
    }

    @Test
    fun `provider of a module file`() {
        // ../lib is a path and not a Maven notation. g:a:1 appears twice, once under dependencies
        // and once under test-dependencies.
        write("module.yaml", "dependencies:\n  - g:a:1\n  - ../lib\ntest-dependencies:\n  - g:a:1\n")
        val psi = sync("g:a:1", "g:b:2").findPsiFile(project)!!
        val (a, b) = listOf(pkg("g:a:1")!!, pkg("g:b:2")!!)
        // From the file, each of the two synced fragments contributes a and b, giving a, b, a, b.
        // From the module only its own jvm fragment counts, giving a, b.
        assertEquals(listOf(a, b, a, b), provider.importedPackages(psi))
        assertEquals(listOf(a, b), provider.importedPackages(modules.modules.single()))
        // Neither package has roots here, so each maps to an empty set.
        assertEquals(mapOf(a to emptySet(), b to emptySet<Any>()), provider.getRoots(psi, listOf(a, b)))

        // Only the entry under dependencies is rewritten; the test-dependencies entry keeps
        // version 1, as the versions read back show.
        provider.updatePackageDeclaration(psi, a, "1.5")
        assertEquals("dependencies:\n  - g:a:1.5\n  - ../lib\ntest-dependencies:\n  - g:a:1\n", psi.text)
        assertEquals(listOf("1.5", "1"), provider.declaredDependencies(psi).map { it.pkg.version })
    }

    @Test
    fun `update of an undeclared package`() {
        write("module.yaml", "dependencies:\n  - g:a:1\n")
        val psi = sync("g:a:1").findPsiFile(project)!!
        // h:a:1 shares the artifact name but not the group, so nothing in the file changes.
        provider.updatePackageDeclaration(psi, pkg("h:a:1")!!, "2")
        assertEquals("dependencies:\n  - g:a:1\n", psi.text)
    }

    @Test
    fun `template links are followed and a cycle ends`() {
        // module.yaml applies a, a applies b and module.yaml, and b applies a again. Template
        // paths resolve against the applying file, so b.module-template.yaml means t/b.
        write("module.yaml", "apply:\n  - t/a.module-template.yaml\ndependencies:\n  - g:m:1\n")
        write("t/a.module-template.yaml", "apply:\n  - b.module-template.yaml\n  - ../module.yaml\ndependencies:\n  - g:a:1\n")
        write("t/b.module-template.yaml", "apply:\n  - a.module-template.yaml\ndependencies:\n  - g:b:1\n")
        // sync() is called with no notations, so the names come from the files alone. Each file is
        // read once, in visit order m, a, b.
        assertEquals(listOf("m", "a", "b"), findDeclaredDependenciesFollowingLinks(project, sync()).map { it.pkg.name })
    }

    @Test
    fun `notation that is not group-artifact-version`() {
        // Two-part, four-part, empty-group and path notations all give null. Each notation is
        // passed as the failure message.
        listOf("g:a", "g:a:1:jdk8", "g::1", "../lib").forEach { assertNull(pkg(it), it) }
    }
}
