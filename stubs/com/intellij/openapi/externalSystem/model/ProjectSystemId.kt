// Stand-in for the IDE platform's id of an external build system.
package com.intellij.openapi.externalSystem.model

data class ProjectSystemId(val id: String)
