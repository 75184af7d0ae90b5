// Stand-in for the IDE's Amper support: tells Amper files (module.yaml, project.yaml, templates) and
// maps platform modules, fragments and module files onto each other as the last sync left them.
package com.intellij.amper

import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.PsiFile

fun VirtualFile.isAmperModuleFile() = name == "module.yaml"

fun VirtualFile.isAmperProjectFile() = name == "project.yaml"

val PsiFile.isAmperFile: Boolean
    get() = virtualFile.isAmperModuleFile() || virtualFile.isAmperProjectFile() || name.endsWith(".module-template.yaml")

private val Project.amperModules get() = syncedAmperModel?.modules ?: emptyList()

fun AmperModel.Fragment.findPlatformModuleForFragment(project: Project): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { it.name == platformModuleName }

fun Module.findFragmentForPlatformModule(): AmperModel.Fragment? =
    project.amperModules.flatMap { it.fragments }.firstOrNull { it.platformModuleName == name }

val Module.isAmperModule: Boolean get() = findFragmentForPlatformModule() != null

fun Module.findAmperModuleFile(): VirtualFile? =
    project.amperModules.firstOrNull { m -> m.fragments.any { it.platformModuleName == name } }?.sourceFileUrl?.virtualFile

fun PsiFile.findAmperModuleForModuleFile(): AmperModel.Module? =
    project.amperModules.firstOrNull { it.sourceFileUrl?.virtualFile == virtualFile }
