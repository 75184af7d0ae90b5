// Stand-in for the IDE platform's com.intellij.util.Function.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}
