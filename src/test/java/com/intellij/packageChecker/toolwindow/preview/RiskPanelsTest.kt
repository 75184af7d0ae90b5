/*
 * Tests RiskPanels, which shows a header with a severity icon and a label for each risk, followed
 * by its description. It also tests SeverityFactory.fromScore's mapping of scores to severity
 * bands.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.packageChecker.model.Severity
import com.intellij.packageChecker.model.SeverityFactory
import com.intellij.packageChecker.model.dto.Risk
import com.intellij.packageChecker.severityIcon
import com.intellij.ui.components.JBPanel
import javax.swing.JEditorPane
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RiskPanelsTest {
  private fun shownText(component: Any) = (component as JEditorPane).document.let { it.getText(0, it.length).trim() }

  @Test
  fun `risks are shown highest score first with icon, label and escaped description`() {
    val panels = RiskPanels(listOf(
      Risk("1", "Low", "a <b>bold</b> claim", "2.0"),
      Risk("2", "Unscored", "none", "n/a"),
      Risk("3", "Top", "worst", "9.8")
    ))
    val headers = panels.components.filterIsInstance<JBPanel<*>>()
    // Risks are sorted by score, so 9.8 comes before 2.0. The n/a score, which is not a number,
    // comes last and maps to NONE.
    assertEquals(listOf("Top (9.8)", "Low (2.0)", "Unscored (n/a)"), headers.map { shownText(it.getComponent(1)) })
    assertEquals(listOf(Severity.CRITICAL, Severity.LOW, Severity.NONE).map(::severityIcon),
                 headers.map { (it.getComponent(0) as JLabel).icon })
    // Headers and descriptions alternate, so component 3 is the second risk's description. Its
    // tags are shown as literal text.
    assertEquals("a <b>bold</b> claim", shownText(panels.getComponent(3)))
  }

  @Test
  fun `scores fall into the CVSS bands`() {
    val bands = mapOf(0f to Severity.NONE, 0.1f to Severity.LOW, 3.9f to Severity.LOW, 4f to Severity.MEDIUM,
                      6.9f to Severity.MEDIUM, 7f to Severity.HIGH, 8.9f to Severity.HIGH, 9f to Severity.CRITICAL,
                      10f to Severity.CRITICAL)
    // Both edges of every band are checked.
    assertEquals(bands, bands.mapValues { SeverityFactory.fromScore(it.key) })
  }
}
