/*
 * Holds one reported risk; score stays a string and is never parsed.
 */
package com.intellij.packageChecker.model.dto

data class Risk(val id: String, val title: String, val description: String, val score: String)
