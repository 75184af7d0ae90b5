// Stand-in for the IDE's Swing components: JBPanel, JBLabel and htmlComponent over plain Swing.
package com.intellij.ui.components

import java.awt.LayoutManager
import javax.swing.Icon
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

/** A panel; [T] is the caller's self type and adds nothing. */
open class JBPanel<T>(layout: LayoutManager) : JPanel(layout)

class JBLabel(icon: Icon) : JLabel(icon)

/** Read-only HTML text in the component's font; without [lineWrap] the text keeps to one line. */
fun htmlComponent(text: String, lineWrap: Boolean = true): JEditorPane =
  JEditorPane("text/html", if (lineWrap) text else "<span style=\"white-space: nowrap\">$text</span>").apply {
    isEditable = false
    isOpaque = false
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
  }
