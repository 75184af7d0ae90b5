// Stand-in for the IDE platform's thread checks; the UI thread is Swing's event thread.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  fun assertBackgroundThread() = check(!SwingUtilities.isEventDispatchThread()) { "Must not run on the UI thread" }
}
