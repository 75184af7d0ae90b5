// Stand-in for the outside org.jetbrains.security library: the package ecosystems the plug-in uses,
// spelled as the malicious-package server spells them.
package org.jetbrains.security.package_

@Suppress("EnumEntryName")
enum class PackageType { maven, pypi }
