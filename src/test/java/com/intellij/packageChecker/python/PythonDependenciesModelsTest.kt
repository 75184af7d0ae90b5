/*
 * Tests the Python dependency models and a build-file provider on a project built in a temporary
 * directory. The project has one module with the directory as its content root, src as its source
 * root and env as its SDK. Installed packages are faked as METADATA files under
 * env/lib/site-packages. Each test writes requirements.txt, setup.py, pyproject.toml or Pipfile
 * and compares the model's trees with expected Dependency sets. System properties turn off the
 * venv, poetry or uv trees and are cleared after each test, so they cannot carry into the next.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.model
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.SourcedDependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.management.PythonPackageManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.package_.PackageType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonDependenciesModelsTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun clearSwitches() = listOf("venv", "poetry", "uv").forEach { System.clearProperty("packageChecker.$it.transitive.dependencies") }

  private fun switchOff(key: String) = System.setProperty("packageChecker.$key.transitive.dependencies", "false")

  private fun project(vararg files: Pair<String, String>): Pair<Project, Module> {
    for ((path, text) in files) dir.resolve(path).apply { parent.createDirectories() }.writeText(text)
    val project = Project(dir)
    val module = Module("py", project, contentRoots = listOf(VirtualFile(dir)), sourceRoots = listOf(VirtualFile(dir.resolve("src"))),
                        sdk = Sdk("env", VirtualFile(dir.resolve("env"))))
    ModuleManager.getInstance(project).addModule(module)
    return project to module
  }

  /**
   * This expects exactly one module and returns its top-level dependencies.
   */
  private fun ProjectDependenciesModelBase<*>.trees() = runBlocking { awaitModules() }.single().dependencies

  private fun pkg(name: String, version: String) = Package(PackageType.pypi, null, name, version)

  /**
   * Children are collected into a set, so their order in the call does not matter.
   */
  private fun dep(name: String, version: String, vararg children: Dependency) =
    Dependency(pkg(name, version), children.toSet(), DependencyContext(Project(dir), null, null))

  /**
   * This gives a path and text pair for project(), with one Requires-Dist line per requirement.
   * For example, metadata("urllib3", "2.0.7") writes
   * env/lib/site-packages/urllib3-2.0.7.dist-info/METADATA.
   */
  private fun metadata(name: String, version: String, vararg requires: String) =
    "env/lib/site-packages/$name-$version.dist-info/METADATA" to "Name: $name\nVersion: $version\n${requires.joinToString("") { "Requires-Dist: $it\n" }}\nText"

  @Test
  fun `requirements txt, flat with the venv switch off, refreshed on a package change`() {
    // The file has a trailing comment, a range, an -r include and a bare name; the include gives
    // no package.
    val (project, module) = project("requirements.txt" to "Requests==2.31.0  # pinned\nflask>=2.0\n-r other.txt\nmy_lib\n",
                                     "src/my_lib/__init__.py" to "", metadata("requests", "2.31.0", "urllib3>=1"))
    // The switch is set before the model is read, so requests stays flat even though its METADATA
    // requires urllib3.
    switchOff("venv")
    val model = project.model<RequirementsTxtDependenciesModel>()
    val trees = model.trees()
    // Requests becomes requests, names without a pin get an empty version, and my_lib becomes
    // my-lib.
    assertEquals(setOf(dep("requests", "2.31.0"), dep("flask", ""), dep("my-lib", "")), trees)
    // my-lib is the one sourced dependency, found at src/my_lib by the - to _ swap in
    // sourceDirectories.
    assertEquals(listOf(dir.resolve("src/my_lib")), trees.filterIsInstance<SourcedDependency>().single().sourceDirectories.map { it.toNioPath() })
    assertEquals(listOf(LibraryDependency(pkg("requests", "2.31.0"))), model.libraryDependencies(module))

    dir.resolve("requirements.txt").writeText("django\n")
    // A package change reported for the module's SDK makes the model reread requirements.txt.
    project.messageBus.syncPublisher(PythonPackageManager.PACKAGE_MANAGEMENT_TOPIC).packagesChanged(module.sdk!!)
    assertEquals(setOf(dep("django", "")), model.trees())
  }

  @Test
  fun `setup py, trees from installed metadata, update of a requirement`() {
    val setupPy = "setup(\n  install_requires=['requests>=2', \"flask==2.0.0\"],\n)\n"
    // PySocks is required only under an extra. The parenthesized range on urllib3 is still read as
    // a requirement.
    val (project, _) = project("setup.py" to setupPy, metadata("requests", "2.31.0", "urllib3 (>=1.21)", "PySocks; extra == \"socks\""),
                               metadata("urllib3", "2.0.7"), metadata("PySocks", "1.7.1"))
    // requests takes the installed 2.31.0 rather than >=2, and gets urllib3 but not PySocks as a
    // child. flask has no METADATA and keeps its pin.
    assertEquals(setOf(dep("requests", "2.31.0", dep("urllib3", "2.0.7")), dep("flask", "2.0.0")), project.model<SetupPyDependenciesModel>().trees())

    val file = PsiManager.getInstance(project).findFile(VirtualFile(dir.resolve("setup.py")))!!
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).single { it.supports(file) }
    // django is not declared, so the file text stays the same.
    provider.updatePackageDeclaration(file, pkg("django", ""), "4.2")
    assertEquals(setupPy, file.text)
    provider.updatePackageDeclaration(file, pkg("requests", ""), "2.32.0")
    // The matching entry is replaced by a double-quoted pinned string, and the change reaches the
    // file on disk.
    assertEquals(setupPy.replace("'requests>=2'", "\"requests==2.32.0\""), dir.resolve("setup.py").readText())
  }

  @Test
  fun `pyproject toml, trees from poetry lock with a cycle, from uv lock, else flat`() {
    // poetry.lock holds a cycle in which requests needs urllib3 and urllib3 needs requests.
    val (project, module) = project(
      "pyproject.toml" to "[project]\ndependencies = [\n  \"requests>=2\",\n]\n\n[tool.poetry.dependencies]\npython = \"^3.10\"\nClick = \"8.1.7\"\n",
      "poetry.lock" to "[[package]]\nname = \"requests\"\nversion = \"2.31.0\"\n\n[package.dependencies]\nurllib3 = \">=1\"\n\n" +
        "[[package]]\nname = \"urllib3\"\nversion = \"2.0.7\"\n\n[package.dependencies]\nrequests = \"*\"\n",
      "uv.lock" to "[[package]]\nname = \"requests\"\nversion = \"2.32.0\"\ndependencies = [{ name = \"certifi\" }]\n\n" +
        "[[package]]\nname = \"certifi\"\nversion = \"2024.2.2\"\n")
    val model = project.model<PyProjectTOMLDependenciesModel>()
    // Declarations come from [project] and [tool.poetry.dependencies]; python is not counted.
    assertEquals(listOf("\"requests>=2\"", "Click = \"8.1.7\""), model.declaredDependencies(module).map { it.psiElement?.text })
    // The cycle ends at urllib3, which shows no child. Click is lower-cased to click.
    assertEquals(setOf(dep("requests", "2.31.0", dep("urllib3", "2.0.7")), dep("click", "8.1.7")), model.trees())

    switchOff("poetry")
    // The switch is applied by calling refresh, after which the tree comes from uv.lock.
    model.refresh()
    assertEquals(setOf(dep("requests", "2.32.0", dep("certifi", "2024.2.2")), dep("click", "8.1.7")), model.trees())

    switchOff("uv")
    model.refresh()
    // With both locks off, requests has no version because >=2 is not a pin, while click keeps
    // 8.1.7.
    assertEquals(setOf(dep("requests", ""), dep("click", "8.1.7")), model.trees())
  }

  @Test
  fun `Pipfile, versions from Pipfile lock and edges from installed metadata`() {
    val (project, _) = project(
      "Pipfile" to "[packages]\nrequests = \"*\"\n\n[dev-packages]\npytest = { version = \"==8.0.0\" }\n",
      "Pipfile.lock" to """{"default": {"requests": {"version": "==2.31.0"}, "urllib3": {"version": "==2.0.7"}}, "develop": {}}""",
      metadata("requests", "2.30.0", "urllib3"))
    // requests takes 2.31.0 from Pipfile.lock, not the installed 2.30.0. Its urllib3 edge comes
    // from METADATA, and the urllib3 version comes from the lock. pytest's ==8.0.0 gives 8.0.0.
    assertEquals(setOf(dep("requests", "2.31.0", dep("urllib3", "2.0.7")), dep("pytest", "8.0.0")), project.model<PipenvDependenciesModel>().trees())
  }
}
