/*
 * Mirrors a package entry from the server and rebuilds the domain Package from it.
 */
package com.intellij.packageChecker.model.dto

import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

data class PackageDto(
  val type: String,
  val name: String,
  val version: String,
  val coordinates: String,
  val humanReadableCoordinates: String,
  val searchCoordinates: String,
  val searchKey: String,
) {
  fun toPackage(): Package {
    // Three-part coordinates carry the namespace first; "null" means there is none
    val split = searchCoordinates.split(":")
    // For example, "org.acme:lib:1.0" yields "org.acme", while "null:lib:1.0" and "lib:1.0" yield
    // null.
    val namespace = if (split.size == 3 && split[0] != "null") split[0] else null
    // valueOf throws IllegalArgumentException unless type exactly names a PackageType constant.
    return Package(PackageType.valueOf(type), namespace, name, version)
  }
}
