// Stand-in for the IDE platform's virtual file system over java.nio.file.Path.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

data class VirtualFile(private val nioPath: Path) {
  val name: String get() = nioPath.fileName.toString()
  val path: String get() = nioPath.toString()
  /**
   * Checks the disk on every call, unlike the IDE, whose file stays valid until a refresh sees it
   * deleted.
   */
  val isValid: Boolean get() = Files.exists(nioPath)
  val isDirectory: Boolean get() = nioPath.isDirectory()
  val parent: VirtualFile? get() = nioPath.parent?.let(::VirtualFile)
  val children: Array<VirtualFile>
    get() = if (isDirectory) nioPath.listDirectoryEntries().sorted().map(::VirtualFile).toTypedArray() else emptyArray()

  fun toNioPath(): Path = nioPath

  fun findChild(name: String): VirtualFile? = VirtualFile(nioPath.resolve(name)).takeIf { it.isValid }

  fun readText(): String = nioPath.readText()

  /** Counts the writes made through this file system, as the IDE counts a file's changes. */
  val modificationStamp: Long get() = stamps[nioPath] ?: 0

  fun writeText(text: String) {
    nioPath.writeText(text)
    stamps.merge(nioPath, 1, Long::plus)
  }

  override fun toString() = path

  private companion object {
    val stamps = ConcurrentHashMap<Path, Long>()
  }
}

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
