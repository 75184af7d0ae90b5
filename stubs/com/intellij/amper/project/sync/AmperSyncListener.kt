// Stand-in for the IDE's Amper support: the topic that tells of a finished Amper sync.
package com.intellij.amper.project.sync

import com.intellij.util.messages.Topic

class AmperSyncTaskDescriptor

interface AmperSyncListener {
    fun syncFinishedSuccessfully(task: AmperSyncTaskDescriptor)

    companion object {
        @JvmField
        val TOPIC = Topic(AmperSyncListener::class.java)
    }
}
