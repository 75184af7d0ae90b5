/*
 * Tests the model for plain IntelliJ modules on the Java sample copied into a temporary directory.
 * Module ids carry the suffix " IJ module", and the Gradle and Maven modules are left out.
 * ModuleManager changes and project disposal are checked by reading the ids again through
 * moduleIds.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IntellijModuleProjectDependenciesModelTest {
  @TempDir
  lateinit var dir: Path

  private val project by lazy { javaSample(dir) }
  private val model by lazy { project.model<IntellijModuleProjectDependenciesModel>() }

  private fun moduleIds() = runBlocking { model.awaitModules() }.map { it.id }.toSet()

  @Test
  fun `plain modules give their Maven libraries, Gradle and Maven modules are left out`() {
    val module = runBlocking { model.awaitModules() }.single()
    assertEquals("core IJ module", module.id)
    assertEquals(setOf("gson", "event-stream-utils"), module.dependencies.map { it.pkg.name }.toSet())
    // Asked per platform module, the model gives the declared libraries as an ordered list.
    assertEquals(listOf("gson", "event-stream-utils"), model.declaredDependencies(module.platformModule!!).map { it.pkg.name })
  }

  @Test
  fun `modules added, renamed and removed change the result`() {
    val manager = ModuleManager.getInstance(project)
    val extra = Module("extra", project, contentRoots = listOf(VirtualFile(dir.resolve("extra"))))
    manager.addModule(extra)
    assertEquals(setOf("core IJ module", "extra IJ module"), moduleIds())
    manager.renameModule(extra, "renamed")
    assertEquals(setOf("core IJ module", "renamed IJ module"), moduleIds())
    manager.removeModule(extra)
    assertEquals(setOf("core IJ module"), moduleIds())
  }

  @Test
  fun `disposing the project disposes its models`() {
    val before = moduleIds()
    project.dispose()
    // After disposal, a module added later does not change the ids, and the message bus keeps no
    // connection.
    ModuleManager.getInstance(project).addModule(Module("late", project))
    assertEquals(before, moduleIds())
    assertEquals(emptyList(), project.messageBus.connections)
  }
}
