// Stand-in for the IDE platform's root model: a module's roots and libraries, and which module a
// file belongs to (its file, or the deepest content root that holds it).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager(private val module: Module) {
  val contentRoots: Array<VirtualFile> get() = module.contentRoots.toTypedArray()
  val sourceRoots: Array<VirtualFile> get() = module.sourceRoots.toTypedArray()

  fun orderEntries() = OrderEnumerator(module.libraries)

  companion object {
    fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class OrderEnumerator(private val libraries: List<Library>) {
  /** Visits the libraries until [processor] answers false. */
  fun forEachLibrary(processor: (Library) -> Boolean) {
    for (library in libraries) if (!processor(library)) return
  }

  companion object {
    fun orderEntries(project: Project) = OrderEnumerator(ModuleManager.getInstance(project).modules.flatMap { it.libraries })
  }
}

class ProjectFileIndex(private val project: Project) {
  fun getModuleForFile(file: VirtualFile): Module? {
    val modules = ModuleManager.getInstance(project).modules
    return modules.firstOrNull { it.moduleFile == file }
           ?: modules.flatMap { m -> m.contentRoots.map { m to it.toNioPath() } }
             .filter { file.toNioPath().startsWith(it.second) }
             .maxByOrNull { it.second.nameCount }?.first
  }

  companion object {
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
