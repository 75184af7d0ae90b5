package com.intellij.packageChecker.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.java.rootDependencies
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyRequirement
import org.tomlj.Toml
import org.tomlj.TomlPosition
import org.tomlj.TomlTable

/**
 * A Python build file: its declared dependencies are the requirements [getRequirementsFromFile]
 * reads, each with the element that declares it, at the version a requirement pins with `==`, else
 * none. A module's packages and their roots come from the trees of [projectDependenciesModelClass].
 */
abstract class PythonBuildFileProvider(protected val project: Project) : BuildFileProvider {
  abstract val projectDependenciesModelClass: Class<out ProjectDependenciesModelBase<*>>

  abstract fun moduleScript(module: Module): PsiFile?

  abstract fun getRequirementsFromFile(file: PsiFile): List<PyRequirement>

  override fun supports(module: Module) = moduleScript(module) != null

  override fun declaredDependencies(file: PsiFile) = getRequirementsFromFile(file).map {
    PackageDeclaration(createPackage(project, it.name, pinned.matchEntire(it.versionSpecs)?.groupValues?.get(1) ?: ""), it.element)
  }

  override fun declaredDependencies(module: Module) = moduleScript(module)?.let { declaredDependencies(it) } ?: emptyList()

  override fun importedPackages(file: PsiFile) = getModule(file)?.let { importedPackages(it) } ?: emptyList()

  override fun importedPackages(module: Module) = getRoots(module).keys.toList()

  override fun getRoots(file: PsiFile, pkgs: List<Package>) = getModule(file)?.let { getRoots(it) } ?: emptyMap()

  override fun getRoots(module: Module): Map<Package, List<Package>> {
    val model = ProjectDependenciesModels.EP_NAME.findExtensionOrFail(projectDependenciesModelClass, project)
    val trees = runBlockingCancellable { model.awaitModules() }.firstOrNull { it.platformModule == module }?.dependencies ?: emptySet()
    return rootDependencies(trees.toList(), { it.pkg }, { it?.dependencies?.toList() ?: emptyList() })
  }

  private companion object {
    val pinned = Regex("""==\s*([^\s,;]+)""")
  }
}

/**
 * The requirements of a TOML file: the PEP 508 strings of the arrays at [arrays], and the
 * `name = spec` or `name = { version = spec }` entries of the tables at [tables], `python` aside.
 * A bare version (Poetry's) pins it.
 */
internal fun tomlRequirements(file: PsiFile, arrays: List<String>, tables: List<String>): List<PyRequirement> {
  val text = file.text
  val toml = Toml.parse(text)
  val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  fun offset(position: TomlPosition) = lineStarts[position.line() - 1] + position.column() - 1
  return arrays.flatMap { path ->
    val array = toml.getArrayOrEmpty(path)
    (0 until array.size()).mapNotNull { i ->
      // An array element's position is where the space before it starts.
      val start = text.indexOfAny(charArrayOf('"', '\''), offset(array.inputPositionOf(i)))
      PyRequirement.fromLine(array.getString(i), PsiElement(file, start, text.indexOf(text[start], start + 1) + 1))
    }
  } + tables.flatMap { path ->
    val table = toml.getTableOrEmpty(path)
    table.keySet().filter { it != "python" }.map { name ->
      val value = table.get(listOf(name))
      val spec = (value as? TomlTable)?.getString("version") ?: value as? String ?: ""
      val start = offset(table.inputPositionOf(listOf(name))!!)
      val end = text.indexOf('\n', start).takeIf { it >= 0 } ?: text.length
      PyRequirement(name, if (spec.firstOrNull()?.isDigit() == true) "==$spec" else spec, PsiElement(file, start, end))
    }
  }
}
