// Stand-in for the IDE's Python package-management events: told when an SDK's packages change.
package com.jetbrains.python.packaging.common

import com.intellij.openapi.projectRoots.Sdk

interface PythonPackageManagementListener {
  fun packagesChanged(sdk: Sdk)
}
