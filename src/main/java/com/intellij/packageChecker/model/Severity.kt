package com.intellij.packageChecker.model

enum class Severity { NONE, LOW, MEDIUM, HIGH, CRITICAL }

object SeverityFactory {
  /**
   * CVSS v3 bands: 0 (or less) is none, up to 3.9 low, up to 6.9 medium, up to 8.9 high, then critical.
   */
  fun fromScore(score: Float): Severity = when {
    score <= 0f -> Severity.NONE
    score < 4f -> Severity.LOW
    score < 7f -> Severity.MEDIUM
    score < 9f -> Severity.HIGH
    else -> Severity.CRITICAL
  }
}
