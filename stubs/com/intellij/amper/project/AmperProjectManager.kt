// Stand-in for the IDE's Amper support: whether Amper's own sync manages the project (rather than
// Gradle's), as the sync left it.
package com.intellij.amper.project

import com.intellij.openapi.project.Project

class AmperProjectManager(@Volatile var isAmperProject: Boolean = false) {
    companion object {
        fun getInstance(project: Project): AmperProjectManager = project.getService(AmperProjectManager::class.java)
    }
}
