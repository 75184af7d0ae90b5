// Stand-in for the IDE's Python packaging support: finds a module's requirements.txt and setup.py
// in its content roots and reads their requirements, each with the element it was read from.
package com.jetbrains.python.packaging

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.psi.PyStringLiteralExpression

/** A PEP 508 requirement: the package's name and its version specifiers as written. */
class PyRequirement(val name: String, val versionSpecs: String, val element: PsiElement?) {
  companion object {
    private val line = Regex("""^\s*([A-Za-z0-9][\w.-]*)\s*(\[[^]]*])?\s*([^;]*)""")

    /** Reads `name[extras] specifiers; markers`; null when [text] names no package. */
    fun fromLine(text: String, element: PsiElement?): PyRequirement? =
      line.find(text)?.let { PyRequirement(it.groupValues[1], it.groupValues[3].trim(), element) }
  }
}

object PyPackageUtil {
  private val txtLine = Regex("""(?m)^[ \t]*([^\s#-][^#\r\n]*?)[ \t]*(#.*)?$""")
  private val installRequires = Regex("""install_requires\s*=\s*\[([^]]*)]""")
  private val literal = Regex("""(["'])(.*?)\1""")

  fun findRequirementsTxt(module: Module): VirtualFile? = module.find("requirements.txt")

  fun findSetupPyFile(module: Module): VirtualFile? = module.find("setup.py")

  fun findSetupPy(module: Module): PsiFile? = findSetupPyFile(module)?.let { PsiManager.getInstance(module.project).findFile(it) }

  /** Every line but blanks, comments and options (`-r`, `-e`, ...). */
  fun getRequirementsFromTxt(module: Module): List<PyRequirement>? {
    val file = findRequirementsTxt(module)?.let { PsiManager.getInstance(module.project).findFile(it) } ?: return null
    return txtLine.findAll(file.text).mapNotNull {
      val range = it.groups[1]!!.range
      PyRequirement.fromLine(it.groupValues[1], PsiElement(file, range.first, range.last + 1))
    }.toList()
  }

  /** The string literals of setup.py's `install_requires=[...]`. */
  fun findSetupPyRequires(module: Module): List<PyRequirement>? {
    val file = findSetupPy(module) ?: return null
    val list = installRequires.find(file.text)?.groups?.get(1) ?: return emptyList()
    return literal.findAll(list.value).mapNotNull {
      val start = list.range.first + it.range.first
      PyRequirement.fromLine(it.groupValues[2], PyStringLiteralExpression(file, start, start + it.value.length))
    }.toList()
  }

  private fun Module.find(name: String) = ModuleRootManager.getInstance(this).contentRoots.firstNotNullOfOrNull { it.findChild(name) }
}
