/*
 * Pairs a decoded package with its risks and turns both into a service-layer MaliciousPackage.
 */
package com.intellij.packageChecker.model.dto

import com.intellij.packageChecker.service.MaliciousPackage

data class MaliciousPackageDto(val pkg: PackageDto, val risks: List<Risk>) {
  fun toMaliciousPackage(): MaliciousPackage {
    return MaliciousPackage(pkg.toPackage(), risks)
  }
}
