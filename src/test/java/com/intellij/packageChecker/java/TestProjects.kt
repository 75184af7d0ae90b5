package com.intellij.packageChecker.java

import com.intellij.openapi.project.Project
import example.javaSampleProject
import java.io.File
import java.nio.file.Path

/** The Java sample's project, over a copy of example/sample/java in [dir]. */
fun javaSample(dir: Path): Project {
  File("example/sample/java").copyRecursively(dir.toFile())
  return javaSampleProject(dir)
}

/** The model of type [M] that the start hands out for the project. */
inline fun <reified M> Project.model(): M = ProjectDependenciesModels.getInstance(this).models.filterIsInstance<M>().single()
