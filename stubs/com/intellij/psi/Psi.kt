// Stand-in for the IDE platform's PSI: a file is its virtual file's text, an element a range of that
// text (or a text of its own until it is put into a file); replacing an element writes the file.
// A .toml file or a Pipfile is a TomlFile.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.toml.lang.psi.TomlFile

open class PsiElement(private val file: PsiFile?, val startOffset: Int, val endOffset: Int, private val ownText: String? = null) {
  constructor(text: String) : this(null, 0, text.length, text)

  open val containingFile: PsiFile? get() = file

  open val text: String get() = ownText ?: file!!.text.substring(startOffset, endOffset)

  /** Writes [newElement]'s text over this element's range of the file; answers the new element. */
  fun replace(newElement: PsiElement): PsiElement {
    val file = containingFile ?: error("$this is not in a file")
    val newText = newElement.text
    val oldText = file.text
    file.virtualFile.writeText(oldText.substring(0, startOffset) + newText + oldText.substring(endOffset))
    return PsiElement(file, startOffset, startOffset + newText.length)
  }

  override fun toString() = "${javaClass.simpleName}($text)"
}

open class PsiFile(val virtualFile: VirtualFile, val project: Project) : PsiElement(null, 0, 0) {
  val name: String get() = virtualFile.name

  override val containingFile: PsiFile get() = this

  override val text: String get() = virtualFile.readText()

  override fun equals(other: Any?) = other is PsiFile && other.virtualFile == virtualFile

  override fun hashCode() = virtualFile.hashCode()

  override fun toString() = "${javaClass.simpleName}($name)"
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = when {
    !file.isValid || file.isDirectory -> null
    file.name.endsWith(".toml") || file.name == "Pipfile" -> TomlFile(file, project)
    else -> PsiFile(file, project)
  }

  companion object {
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
