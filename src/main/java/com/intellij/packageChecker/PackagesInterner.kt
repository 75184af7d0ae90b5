package com.intellij.packageChecker

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Package
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one instance of each package per project, so equal packages of many trees share memory.
 */
class PackagesInterner {
  private val packages = ConcurrentHashMap<Package, Package>()

  fun intern(pkg: Package): Package = packages.putIfAbsent(pkg, pkg) ?: pkg

  companion object {
    fun getInstance(project: Project): PackagesInterner = project.getService(PackagesInterner::class.java)
  }
}
