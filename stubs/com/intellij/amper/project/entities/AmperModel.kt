// Stand-in for the IDE's Amper support: the model the last sync left (modules, files, fragments with
// their notations and the platform module made for each). It syncs nothing itself.
package com.intellij.amper.project.entities

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.VirtualFileUrl

class AmperModel(val modules: List<Module>) {
    class Module(val name: String, val sourceFileUrl: VirtualFileUrl?, val fragments: List<Fragment>)

    class Fragment(val name: String, val externalDependencies: List<Notation>, val platformModuleName: String?) {
        interface Notation {
            data class MavenDependency(val coordinates: String) : Notation
        }
    }
}

private class SyncedAmperModel(@Volatile var model: AmperModel? = null)

/** What the last sync produced; null before the first one. */
var Project.syncedAmperModel: AmperModel?
    get() = getService(SyncedAmperModel::class.java).model
    set(value) {
        getService(SyncedAmperModel::class.java).model = value
    }
