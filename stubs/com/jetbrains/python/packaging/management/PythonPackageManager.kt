// Stand-in for the IDE's Python package manager: the topic on which package changes are published.
package com.jetbrains.python.packaging.management

import com.intellij.util.messages.Topic
import com.jetbrains.python.packaging.common.PythonPackageManagementListener

object PythonPackageManager {
  val PACKAGE_MANAGEMENT_TOPIC = Topic(PythonPackageManagementListener::class.java)
}
