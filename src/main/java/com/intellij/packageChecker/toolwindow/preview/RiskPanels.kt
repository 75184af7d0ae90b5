/*
 * Builds a Swing panel that lists risks from highest to lowest score. Each risk takes two grid
 * rows: a header holding a severity icon and a bold title-and-score label, then a full-width row
 * with the risk's description. One GridBag cursor places every component in order, so each risk's
 * rows follow the previous ones.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.model.SeverityFactory
import com.intellij.packageChecker.model.dto.Risk
import com.intellij.packageChecker.severityIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.htmlComponent
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.WrapLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

class RiskPanels(val risks: List<Risk>) : JBPanel<RiskPanels>(GridBagLayout()) {
  init {
    // Every cell gets 20 on both sides and 16 below unless overridden; the header overrides its
    // top inset and the description zeroes its bottom inset.
    val gridBag = GridBag()
      .setDefaultAnchor(0, GridBagConstraints.WEST)
      .setDefaultAnchor(1, GridBagConstraints.EAST)
      .setDefaultInsets(0, 20, 16, 20)
      .setDefaultFill(GridBagConstraints.BOTH)

    // Highest score first; unparsable scores count as 0
    val sortedRisks = risks.sortedByDescending { it.score.toFloatOrNull() ?: 0f }

    for (risk in sortedRisks) {
      // Uses the same 0 fallback as the sort, so a score like "n/a" sorts last and gets the
      // severity SeverityFactory gives to 0.
      val severityIcon = JBLabel(severityIcon(SeverityFactory.fromScore(risk.score.toFloatOrNull() ?: 0f)))
      val cveLabel = htmlComponent(getRiskLabelText(risk)).apply {
        font = JBFont.label().asBold()
        isFocusable = true
      }

      val cveAndSeverityIconPanel = JBPanel<JBPanel<*>>(WrapLayout(FlowLayout.LEFT).apply { hgap = 6 })
        .apply {
          add(severityIcon)
          add(cveLabel)
        }
      add(cveAndSeverityIconPanel, gridBag.nextLine().next().insetTop(12))

      // Escaping makes characters such as < or & in the description show as text instead of being
      // read as HTML by htmlComponent.
      val riskDescription = StringUtil.escapeXmlEntities(risk.description)
      val textLabel = htmlComponent(riskDescription, lineWrap = false).apply {
        isFocusable = true
      }
      // The weights let description rows absorb extra width and height.
      add(textLabel, gridBag.nextLine().coverLine().weighty(1.0).weightx(1.0).insetBottom(0))
    }
  }

  @NlsSafe
  private fun getRiskLabelText(risk: Risk): String = PackageCheckerBundle.message("cve.label.text", risk.title, risk.score)
}
