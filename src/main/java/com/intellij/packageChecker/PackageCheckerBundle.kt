/*
 * Looks up a key in one resource bundle and fills its placeholders with MessageFormat.
 */
package com.intellij.packageChecker

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * Texts of messages/PackageCheckerBundle.properties, formatted with [MessageFormat].
 */
object PackageCheckerBundle {
  private val bundle = ResourceBundle.getBundle("messages.PackageCheckerBundle")

  /**
   * getString throws MissingResourceException for an unknown key.
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
