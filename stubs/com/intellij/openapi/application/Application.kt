// Stand-in for the IDE platform's application: read and write actions run the action at once, as
// this host has no UI thread to share the model with.
package com.intellij.openapi.application

fun <T> runReadAction(action: () -> T): T = action()

class Application {
  fun <T> runWriteAction(action: () -> T): T = action()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
