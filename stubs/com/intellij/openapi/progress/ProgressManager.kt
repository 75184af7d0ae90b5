// Stand-in for the IDE platform's progress API. This host shows no progress and cancels nothing from
// outside, so a check finds nothing to stop, and a cancellable block is a plain blocking one.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object ProgressManager {
  fun checkCanceled() {}
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
