package com.intellij.packageChecker

import com.intellij.openapi.util.registry.Registry

/**
 * The registry switches that turn on dependency trees from lock files and installed packages.
 */
object RegistryKeys {
  val enableVenvTransitiveDependencies get() = Registry.`is`("packageChecker.venv.transitive.dependencies", true)
  val enablePoetryTransitiveDependencies get() = Registry.`is`("packageChecker.poetry.transitive.dependencies", true)
  val enableUvTransitiveDependencies get() = Registry.`is`("packageChecker.uv.transitive.dependencies", true)
  val enablePipEnvTransitiveDependencies get() = Registry.`is`("packageChecker.pipenv.transitive.dependencies", true)
}
