// Stand-in for the IDE platform's registry of switches: a key is read from the system properties,
// else the caller's default holds.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
