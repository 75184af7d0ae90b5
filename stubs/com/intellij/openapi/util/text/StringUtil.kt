// Stand-in for the IDE's StringUtil: the text helpers the plug-in calls.
package com.intellij.openapi.util.text

object StringUtil {
  /** Escapes the characters that XML and HTML read as markup. */
  fun escapeXmlEntities(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
