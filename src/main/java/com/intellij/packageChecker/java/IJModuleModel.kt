package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel

/**
 * A plain IDE module, whose build file is its module file.
 */
class IJModuleModel(id: String, platformModule: Module?, dependencies: Set<Dependency>, project: Project) :
  MutableModuleModel(id, platformModule, platformModule?.moduleFile, dependencies, project)
