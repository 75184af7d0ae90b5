// Stand-in for the IDE platform's modules: what an import or sync leaves of a module (its file,
// content and source roots, libraries, external system and SDK), and the project's module list,
// which tells the message bus of every module added, renamed or removed.
package com.intellij.openapi.module

import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.Function

class Module(
  var name: String,
  val project: Project,
  val moduleFile: VirtualFile? = null,
  val contentRoots: List<VirtualFile> = listOfNotNull(moduleFile?.parent),
  val sourceRoots: List<VirtualFile> = emptyList(),
  val libraries: List<Library> = emptyList(),
  val externalSystemId: String? = null,
  val sdk: Sdk? = null,
) {
  var isDisposed = false
    internal set

  val isLoaded: Boolean get() = !isDisposed

  override fun toString() = "Module($name)"
}

class ModuleManager(private val project: Project) {
  @Volatile
  var modules: Array<Module> = emptyArray()
    private set

  fun addModule(module: Module) {
    modules += module
    project.messageBus.syncPublisher(ModuleListener.TOPIC).modulesAdded(project, listOf(module))
  }

  fun renameModule(module: Module, newName: String) {
    val oldName = module.name
    module.name = newName
    project.messageBus.syncPublisher(ModuleListener.TOPIC).modulesRenamed(project, listOf(module), Function { oldName })
  }

  fun removeModule(module: Module) {
    modules = modules.filter { it != module }.toTypedArray()
    module.isDisposed = true
    project.messageBus.syncPublisher(ModuleListener.TOPIC).moduleRemoved(project, module)
  }

  companion object {
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtilCore {
  fun findModuleForFile(file: PsiFile): Module? = ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile)
}
