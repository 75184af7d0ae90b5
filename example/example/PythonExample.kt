/*
 * Builds one module with a source root and an SDK under env, then prints each dependencies model's
 * modules, trees and installed libraries. It switches the Poetry transitive property off,
 * refreshes the pyproject models and prints them again. Last, it updates the first declaration in
 * setup.py through the first provider that supports that file.
 */
package example

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.SourcedDependency
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.python.PyProjectTOMLDependenciesModel
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * A Python module over [dir], a copy of example/sample/python, as the IDE would open it: each
 * dependencies model's modules, trees and installed libraries, then a setup.py requirement updated.
 */
fun pythonExample(dir: Path) {
  val project = Project(dir)
  val module = Module("sample", project, contentRoots = listOf(VirtualFile(dir)), sourceRoots = listOf(VirtualFile(dir.resolve("src"))),
                      sdk = Sdk("env", VirtualFile(dir.resolve("env"))))
  ModuleManager.getInstance(project).addModule(module)

  fun printTree(dependency: Dependency, indent: String) {
    // Only a SourcedDependency gets a suffix, such as " (sources in a, b)"; any other dependency
    // gets an empty string.
    val sources = (dependency as? SourcedDependency)?.sourceDirectories?.joinToString(prefix = " (sources in ", postfix = ")") { it.name } ?: ""
    println("$indent${dependency.pkg.name} ${dependency.pkg.version}$sources")
    dependency.dependencies.forEach { printTree(it, "$indent  ") }
  }
  // Blocks until the model's modules are ready and prints each module's trees four spaces in.
  fun printModules(model: ProjectDependenciesModelBase<*>) = runBlocking { model.awaitModules() }.forEach {
    println("  module ${it.id}, ${it.buildFile?.name}:")
    it.dependencies.forEach { dependency -> printTree(dependency, "    ") }
  }

  val models = ProjectDependenciesModels.getInstance(project).models
  for (model in models) {
    println(model.javaClass.simpleName)
    printModules(model)
    println("  installed: " + model.libraryDependencies(module).joinToString { "${it.pkg.name} ${it.pkg.version}" })
  }
  // This is the same key that RegistryKeys.enablePoetryTransitiveDependencies reads; it is cleared
  // after the refresh, so later code sees the default again.
  System.setProperty("packageChecker.poetry.transitive.dependencies", "false")
  println("PyProjectTOMLDependenciesModel, Poetry's switch off, so from uv.lock")
  // refresh comes before printModules so the modules are rebuilt with the property set.
  models.filterIsInstance<PyProjectTOMLDependenciesModel>().forEach { it.refresh(); printModules(it) }
  System.clearProperty("packageChecker.poetry.transitive.dependencies")

  val setupPy = PsiManager.getInstance(project).findFile(VirtualFile(dir.resolve("setup.py")))!!
  // first throws if no registered provider supports setup.py.
  val provider = BuildFileProvider.EP_NAME.getExtensions(project).first { it.supports(setupPy) }
  // first throws if setup.py declares nothing.
  val declared = provider.declaredDependencies(setupPy).first().pkg
  provider.updatePackageDeclaration(setupPy, declared, "2.32.3")
  // The text is read again after the update, so it shows the edited requirement.
  println("setup.py after updating ${declared.name} to 2.32.3:\n${setupPy.text}")
  project.dispose()
}
