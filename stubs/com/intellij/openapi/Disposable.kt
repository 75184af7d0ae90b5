// Stand-in for the IDE platform's Disposable: something that frees what it holds when disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
