/*
 * Declares a suspending lookup that returns which of the given packages are malicious.
 */
package com.intellij.packageChecker.model

import com.intellij.packageChecker.service.MaliciousPackage
import org.jetbrains.security.package_.Package

interface MaliciousRepository {
  suspend fun getMalicious(pkgs: Iterable<Package>): List<MaliciousPackage>
}
