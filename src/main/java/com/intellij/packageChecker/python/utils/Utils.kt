/*
 * Finds Python build files and source folders for a module through ModuleRootManager; each of the
 * four getters looks up one fixed file name, and sourceDirectories matches a package to folders
 * under the given roots.
 */
package com.intellij.packageChecker.python.utils

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.model.Package

fun Module.getPyProjectToml() = findInContentRoots("pyproject.toml")

fun Module.getPipFile() = findInContentRoots("Pipfile")

fun Module.getPoetryLockFile() = findInContentRoots("poetry.lock")

fun Module.getUvLockFile() = findInContentRoots("uv.lock")

/**
 * The content roots are tried in the order ModuleRootManager lists them. The first root that holds
 * a direct child with this name wins, and the result is null when no root does.
 */
private fun Module.findInContentRoots(name: String): VirtualFile? =
  ModuleRootManager.getInstance(this).contentRoots.firstNotNullOfOrNull { it.findChild(name) }

fun Module.sourceRootDirectories(): List<VirtualFile> = ModuleRootManager.getInstance(this).sourceRoots.toList()

/** The directories under these roots that hold [pkg]'s sources: its name with `_` for `-`. */
fun List<VirtualFile>.sourceDirectories(pkg: Package): List<VirtualFile> =
  mapNotNull { root -> root.findChild(pkg.name.replace('-', '_'))?.takeIf { it.isDirectory } }
