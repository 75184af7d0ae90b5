// Stand-in for the IDE platform's library of a module.
package com.intellij.openapi.roots.libraries

interface Library {
  val name: String?
}
