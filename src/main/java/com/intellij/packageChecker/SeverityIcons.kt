/*
 * Maps each Severity to a shared, 12-pixel filled square icon of a fixed colour, built once when
 * the top-level values load.
 */
package com.intellij.packageChecker

import com.intellij.packageChecker.model.Severity
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class SquareIcon(private val color: Color) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    // Fills the whole icon area at the offset the caller passes.
    g.fillRect(x, y, iconWidth, iconHeight)
  }

  override fun getIconWidth(): Int = 12
  override fun getIconHeight(): Int = 12
}

// One icon per severity, so a severity always shows the same instance.
private val icons = Severity.entries.associateWith {
  SquareIcon(when (it) {
    Severity.NONE -> Color.GRAY
    Severity.LOW -> Color(0x3F8F3F)
    Severity.MEDIUM -> Color(0xE0A000)
    Severity.HIGH -> Color(0xE06000)
    Severity.CRITICAL -> Color(0xC00000)
  })
}

/**
 * The when has no else branch, so it covers every Severity entry and getValue always finds a key.
 */
fun severityIcon(severity: Severity): Icon = icons.getValue(severity)
