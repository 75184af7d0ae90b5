package com.intellij.packageChecker.service

import com.intellij.packageChecker.model.dto.Risk
import org.jetbrains.security.package_.Package

/**
 * A package that the malicious-package server reported, with the risks it gave for it.
 */
data class MaliciousPackage(val pkg: Package, val risks: List<Risk>)
