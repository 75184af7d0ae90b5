// Stand-in for the IDE's Python SDK lookup: a module's Python SDK is the one set on it.
package com.jetbrains.python.sdk.legacy

import com.intellij.openapi.module.Module

object PythonSdkUtil {
  fun findPythonSdk(module: Module) = module.sdk
}
