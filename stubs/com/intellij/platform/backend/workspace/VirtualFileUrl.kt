// Stand-in for the IDE platform's workspace file URLs: a file:// URL and the virtual file it names.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.nio.file.Path

data class VirtualFileUrl(val url: String)

val VirtualFileUrl.virtualFile: VirtualFile? get() = VirtualFile(Path.of(URI(url))).takeIf { it.isValid }
