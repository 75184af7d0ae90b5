// Stand-in for the IDE's NlsSafe: marks text that needs no translation.
package com.intellij.openapi.util

annotation class NlsSafe
