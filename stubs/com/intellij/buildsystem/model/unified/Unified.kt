// Stand-in for the IDE platform's build-system-neutral dependency coordinates.
package com.intellij.buildsystem.model.unified

data class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?)

data class UnifiedDependency(val coordinates: UnifiedCoordinates)
