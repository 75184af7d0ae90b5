package com.intellij.packageChecker.python

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.Package
import com.jetbrains.python.packaging.PyRequirement
import java.nio.file.Files
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.security.package_.PackageType

/**
 * A package at the version a lock or an environment records, with the names of the packages it
 * requires.
 */
internal class LockedPackage(val name: String, val version: String, val requires: List<String>)

/** A package name in PyPI's normal form: lower case, runs of `-`, `_` and `.` as one `-`. */
internal fun normalizedName(name: String) = name.lowercase().replace(Regex("[-_.]+"), "-")

internal fun createPackage(project: Project, name: String, version: String): Package =
  PackagesInterner.getInstance(project).intern(Package(PackageType.pypi, null, normalizedName(name), version))

/**
 * The packages installed in [sdk]'s environment: the `*.dist-info/METADATA` files below its home.
 * A requirement of an extra is left out, as it is installed only when the extra is asked for.
 */
internal fun installedPackages(sdk: Sdk?): List<LockedPackage> {
  val home = sdk?.homeDirectory?.takeIf { it.isDirectory }?.toNioPath() ?: return emptyList()
  val files = Files.walk(home).use { paths -> paths.filter { it.name == "METADATA" && it.parent.name.endsWith(".dist-info") }.sorted().toList() }
  return files.mapNotNull { file ->
    val headers = file.readLines().takeWhile { it.isNotBlank() }.map { it.substringBefore(":") to it.substringAfter(":").trim() }
    fun values(key: String) = headers.filter { it.first == key }.map { it.second }
    val requires = values("Requires-Dist").filter { "extra" !in it.substringAfter(";", "") }
    LockedPackage(values("Name").firstOrNull() ?: return@mapNotNull null, values("Version").firstOrNull() ?: "",
                  requires.mapNotNull { PyRequirement.fromLine(it, null)?.name })
  }
}

/** The packages installed in [sdk]'s environment. */
suspend fun libraryDependencies(project: Project, sdk: Sdk): List<LibraryDependency> = withContext(Dispatchers.IO) {
  installedPackages(sdk).map { LibraryDependency(createPackage(project, it.name, it.version)) }
}
