/*
 * Stands in as a MaliciousRepository that flags nothing, returning an empty list for any packages.
 */
package com.intellij.packageChecker.model

import com.intellij.packageChecker.service.MaliciousPackage
import org.jetbrains.security.package_.Package

object EmptyMaliciousServer: MaliciousRepository {
  override suspend fun getMalicious(pkgs: Iterable<Package>): List<MaliciousPackage> =
    emptyList()
}
