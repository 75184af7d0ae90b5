package com.intellij.packageChecker.java

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase

/**
 * The start: creates every dependencies model that plugin.xml registers for the project, and hands
 * out those that support it.
 */
class ProjectDependenciesModels(private val project: Project) {
  private val allModels = EP_NAME.getExtensions(project)

  val models: List<ProjectDependenciesModelBase<*>> get() = allModels.filter { it.supports(project) }

  companion object {
    val EP_NAME = ExtensionPointName<ProjectDependenciesModelBase<*>>("com.intellij.packageChecker.dependenciesModel")
    val GRADLE_SYSTEM_ID = ProjectSystemId("GRADLE")
    val MAVEN_SYSTEM_ID = ProjectSystemId("Maven")

    fun getInstance(project: Project): ProjectDependenciesModels = project.getService(ProjectDependenciesModels::class.java)

    /** A project is of a system when that system imported one of its modules. */
    fun isProjectOfSystem(project: Project, systemId: ProjectSystemId): Boolean =
      ModuleManager.getInstance(project).modules.any { ExternalSystemModulePropertyManager.getInstance(it).getExternalSystemId() == systemId.id }
  }
}
