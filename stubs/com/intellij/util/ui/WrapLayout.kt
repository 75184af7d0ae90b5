// Stand-in for the IDE's WrapLayout: a FlowLayout, which puts what does not fit on the next row.
package com.intellij.util.ui

import java.awt.FlowLayout

class WrapLayout(align: Int) : FlowLayout(align)
