// Stand-in for the IDE platform's SDK: a named installation in a folder.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.vfs.VirtualFile

class Sdk(val name: String, val homeDirectory: VirtualFile)
