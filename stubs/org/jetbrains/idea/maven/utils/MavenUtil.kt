// Stand-in for the IDE's Maven support: a module is a Maven module when an imported Maven project
// belongs to it.
package org.jetbrains.idea.maven.utils

import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.project.MavenProjectsManager

object MavenUtil {
  fun isMavenModule(module: Module): Boolean = MavenProjectsManager.getInstance(module.project).findProject(module) != null
}
