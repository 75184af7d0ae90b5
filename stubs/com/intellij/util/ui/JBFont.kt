// Stand-in for the IDE's JBFont: the look and feel's label font.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {
  fun asBold(): JBFont = JBFont(deriveFont(BOLD))

  companion object {
    fun label(): JBFont = JBFont(UIManager.getFont("Label.font"))
  }
}
