// Stand-in for the IDE's GridBag: GridBagConstraints moved cell by cell, with defaults per column.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.Insets

class GridBag : GridBagConstraints() {
  private val defaultAnchors = HashMap<Int, Int>()
  private var defaultInsets = Insets(0, 0, 0, 0)
  private var defaultFill = NONE

  init {
    gridy = -1
  }

  fun setDefaultAnchor(column: Int, anchor: Int) = apply { defaultAnchors[column] = anchor }
  fun setDefaultInsets(top: Int, left: Int, bottom: Int, right: Int) = apply { defaultInsets = Insets(top, left, bottom, right) }
  fun setDefaultFill(fill: Int) = apply { defaultFill = fill }

  /** Starts the next row, before its first cell. */
  fun nextLine() = apply {
    gridy++
    gridx = -1
  }

  /** Moves to the next cell and gives it the column's defaults. */
  fun next() = apply {
    gridx++
    gridwidth = 1
    anchor = defaultAnchors[gridx] ?: CENTER
    insets = defaultInsets.clone() as Insets
    fill = defaultFill
    weightx = 0.0
    weighty = 0.0
  }

  /** The current cell, or the row's first one, spans the rest of the row. */
  fun coverLine() = apply {
    if (gridx < 0) next()
    gridwidth = REMAINDER
  }

  fun weightx(weight: Double) = apply { weightx = weight }
  fun weighty(weight: Double) = apply { weighty = weight }
  fun insetTop(top: Int) = apply { insets.top = top }
  fun insetBottom(bottom: Int) = apply { insets.bottom = bottom }
}
