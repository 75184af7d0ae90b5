// Stand-in for the IDE's TOML support: the PSI of a .toml file or a Pipfile.
package org.toml.lang.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class TomlFile(virtualFile: VirtualFile, project: Project) : PsiFile(virtualFile, project)
