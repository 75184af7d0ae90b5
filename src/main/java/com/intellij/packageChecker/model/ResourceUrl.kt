package com.intellij.packageChecker.model

import java.time.LocalDateTime

/**
 * Base URL of a server with the time until which it is to be used.
 */
data class ResourceUrl(val url: String, val expires: LocalDateTime)
