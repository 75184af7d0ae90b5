// Stand-in for the IDE's Maven support: tells a pom of an imported Maven project, and its module.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiFile
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.utils.MavenUtil

object MavenDomUtil {
  fun isProjectFile(file: PsiFile): Boolean = MavenProjectsManager.getInstance(file.project).findProject(file.virtualFile) != null

  fun findContainingMavenizedModule(file: PsiFile): Module? = ModuleUtilCore.findModuleForFile(file)?.takeIf { MavenUtil.isMavenModule(it) }
}
