package com.intellij.packageChecker.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

/**
 * The project-level parent of the plug-in's disposables; disposed with the project.
 */
class PackageCheckerDisposable : Disposable {
  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): PackageCheckerDisposable = project.getService(PackageCheckerDisposable::class.java)
  }
}
