// Stand-in for the IDE's list of the dependencies that a build file declares, each with the element
// that declares it: a pom.xml's <dependency> blocks, and the maven-id of an .iml file's libraries.
package com.intellij.buildsystem.model

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class DeclaredDependency(val unifiedDependency: UnifiedDependency, val psiElement: PsiElement)

private val pomDependency = Regex("<dependency>(.*?)</dependency>", RegexOption.DOT_MATCHES_ALL)
private val imlMavenId = Regex("maven-id=\"([^\"]*)\"")

fun findDeclaredDependencies(file: PsiFile): List<DeclaredDependency> {
  val text = file.text
  return when {
    file.name == "pom.xml" -> pomDependency.findAll(text).map { block ->
      fun tag(name: String) = Regex("<$name>\\s*(.*?)\\s*</$name>").find(block.groupValues[1])?.groupValues?.get(1)
      declared(file, block.range, UnifiedCoordinates(tag("groupId"), tag("artifactId"), tag("version")))
    }.toList()
    file.name.endsWith(".iml") -> imlMavenId.findAll(text).map { id ->
      val parts = id.groupValues[1].split(":")
      declared(file, id.groups[1]!!.range, UnifiedCoordinates(parts[0], parts.getOrNull(1), parts.getOrNull(2)))
    }.toList()
    else -> emptyList()
  }
}

private fun declared(file: PsiFile, range: IntRange, coordinates: UnifiedCoordinates) =
  DeclaredDependency(UnifiedDependency(coordinates), PsiElement(file, range.first, range.last + 1))
