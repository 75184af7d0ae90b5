// Stand-in for the IDE platform's Disposer and ModificationTracker: a tree of disposables, and a
// counter that tells a cache when to drop its values.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) = synchronized(children) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  /** Disposes the children first, the last registered first, then the disposable itself. */
  fun dispose(disposable: Disposable) {
    val registered = synchronized(children) { children.remove(disposable) } ?: emptyList()
    registered.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

interface ModificationTracker {
  val modificationCount: Long
}
