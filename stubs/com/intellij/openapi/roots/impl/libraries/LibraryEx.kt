// Stand-in for the IDE platform's library with properties (such as its Maven coordinates).
package com.intellij.openapi.roots.impl.libraries

import com.intellij.openapi.roots.libraries.Library

class LibraryEx(override val name: String?, val properties: Any? = null) : Library
