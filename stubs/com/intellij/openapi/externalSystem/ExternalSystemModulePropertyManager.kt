// Stand-in for the IDE platform's record of which external system (Gradle, Maven, ...) imported a
// module.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager(private val module: Module) {
  fun getExternalSystemId(): String? = module.externalSystemId

  companion object {
    fun getInstance(module: Module) = ExternalSystemModulePropertyManager(module)
  }
}
