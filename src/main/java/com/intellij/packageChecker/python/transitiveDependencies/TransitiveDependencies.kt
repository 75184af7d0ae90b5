package com.intellij.packageChecker.python.transitiveDependencies

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.python.LockedPackage
import com.intellij.packageChecker.python.createPackage
import com.intellij.packageChecker.python.installedPackages
import com.intellij.packageChecker.python.normalizedName
import com.intellij.packageChecker.python.utils.getPoetryLockFile
import com.intellij.packageChecker.python.utils.getUvLockFile
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import org.tomlj.Toml
import org.tomlj.TomlTable

/**
 * The trees of the declared packages at the versions of [locked]: a package's children are the
 * locked packages it requires, and a package already on the way from the root is not entered again,
 * so a cycle ends. A declared package that is not locked stays as declared. Every node points to
 * its root's declaration.
 */
private fun trees(declarations: List<PackageDeclaration>, module: Module, buildFile: VirtualFile, locked: List<LockedPackage>): Set<Dependency> {
  val byName = locked.associateBy { normalizedName(it.name) }
  return declarations.map { declaration ->
    val context = DependencyContext(module.project, module, buildFile) { _, _, _ -> declaration.psiElement }
    fun node(pkg: LockedPackage, path: Set<String>): Dependency {
      val children = pkg.requires.map(::normalizedName).filter { it !in path }.mapNotNull { name -> byName[name]?.let { node(it, path + name) } }
      return Dependency(createPackage(module.project, pkg.name, pkg.version), children.toSet(), context)
    }
    byName[declaration.pkg.name]?.let { node(it, setOf(declaration.pkg.name)) } ?: Dependency(declaration.pkg, emptySet(), context)
  }.toSet()
}

/** The `[[package]]` entries of a TOML lock, each with the names [requires] reads from it. */
private fun tomlLock(lock: VirtualFile?, requires: (TomlTable) -> List<String>): List<LockedPackage> {
  val packages = Toml.parse(lock?.readText() ?: return emptyList()).getArrayOrEmpty("package")
  return (0 until packages.size()).map { packages.getTable(it) }.map {
    LockedPackage(it.getString("name") ?: "", it.getString("version") ?: "", requires(it))
  }
}

private fun installed(module: Module) = installedPackages(PythonSdkUtil.findPythonSdk(module))

/** poetry.lock: a package requires the keys of its `[package.dependencies]`. */
object PoetryTransitiveDependencies {
  fun getAllTransitiveDependencies(packageDeclarations: List<PackageDeclaration>, module: Module, buildFile: VirtualFile) =
    trees(packageDeclarations, module, buildFile, tomlLock(module.getPoetryLockFile()) { it.getTableOrEmpty("dependencies").keySet().toList() })
}

/** uv.lock: a package requires the names of its `dependencies = [{ name = ... }]`. */
object UvTransitiveDependencies {
  fun getAllTransitiveDependencies(packageDeclarations: List<PackageDeclaration>, module: Module, buildFile: VirtualFile) =
    trees(packageDeclarations, module, buildFile, tomlLock(module.getUvLockFile()) { table ->
      table.getArrayOrEmpty("dependencies").let { array -> (0 until array.size()).mapNotNull { array.getTable(it).getString("name") } }
    })
}

/** Pipfile.lock pins the versions of `default` and `develop` but records no edges: those come from the installed packages. */
object PipenvTransitiveDependencies {
  fun getAllTransitiveDependencies(packageDeclarations: List<PackageDeclaration>, module: Module, buildFile: VirtualFile): Set<Dependency> {
    val lock = buildFile.parent?.findChild("Pipfile.lock")?.let { jacksonObjectMapper().readTree(it.readText()) }
    val requires = installed(module).associate { normalizedName(it.name) to it.requires }
    val locked = listOf("default", "develop").flatMap { lock?.get(it)?.properties() ?: emptySet() }.map { (name, entry) ->
      LockedPackage(name, entry["version"]?.asText()?.removePrefix("==") ?: "", requires[normalizedName(name)] ?: emptyList())
    }
    return trees(packageDeclarations, module, buildFile, locked)
  }
}

/** The installed packages' metadata (`Requires-Dist`). */
object VenvTransitiveDependencies {
  fun getAllTransitiveDependencies(packageDeclarations: List<PackageDeclaration>, module: Module, buildFile: VirtualFile) =
    trees(packageDeclarations, module, buildFile, installed(module))
}
