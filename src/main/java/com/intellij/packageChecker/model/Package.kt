/*
 * Gives the security library's package type a name in this model package.
 */
package com.intellij.packageChecker.model

typealias Package = org.jetbrains.security.package_.Package
