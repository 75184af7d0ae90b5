// Stand-in for the outside org.jetbrains.security library (no build of it can be had): the package
// identity that the plug-in checks, shaped by the plug-in's calls.
package org.jetbrains.security.package_

data class Package(val type: PackageType, val namespace: String?, val name: String, val version: String) {
  /** The same package whatever its version: type, namespace and name agree. */
  fun matches(other: Package): Boolean = type == other.type && namespace == other.namespace && name == other.name
}
