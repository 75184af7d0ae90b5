package com.intellij.packageChecker.amper

import com.intellij.amper.project.entities.AmperModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.PackagesInterner
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.security.package_.PackageType
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/** The interned package of a `group:artifact:version` notation; null for any other. */
fun createPackage(project: Project, dependency: AmperModel.Fragment.Notation.MavenDependency): Package? {
    val parts = dependency.coordinates.split(':')
    if (parts.size != 3 || parts.any { it.isBlank() }) return null
    return PackagesInterner.getInstance(project).intern(Package(PackageType.maven, parts[0], parts[1], parts[2]))
}

/** Changes whenever an Amper file read here does. */
class AmperFilesModificationTracker : ModificationTracker {
    internal val files = ConcurrentHashMap<VirtualFile, Pair<Long, AmperFileContent>>()

    override val modificationCount: Long
        get() = files.keys.sumOf { it.modificationStamp }

    companion object {
        fun getInstance(project: Project): AmperFilesModificationTracker = project.getService(AmperFilesModificationTracker::class.java)
    }
}

/** A file's declarations and the files it applies. */
internal typealias AmperFileContent = Pair<List<PackageDeclaration>, List<VirtualFile>>

/** The Maven coordinates in this file's dependency lists, kept until the file changes. */
fun PsiFile.getOrFindDeclaredDependenciesInFileOnly(): List<PackageDeclaration> = content().first

/** The declarations of [file] and of the templates it applies through `apply:`, each file once. */
fun findDeclaredDependenciesFollowingLinks(project: Project, file: VirtualFile): List<PackageDeclaration> {
    val visited = mutableSetOf<VirtualFile>()
    fun collect(f: VirtualFile): List<PackageDeclaration> {
        if (!visited.add(f)) return emptyList()
        val (declarations, applied) = f.findPsiFile(project)?.content() ?: return emptyList()
        return declarations + applied.flatMap(::collect)
    }
    return collect(file)
}

private fun PsiFile.content(): AmperFileContent {
    val files = AmperFilesModificationTracker.getInstance(project).files
    val stamp = virtualFile.modificationStamp
    files[virtualFile]?.let { (cachedStamp, content) -> if (cachedStamp == stamp) return content }
    return parse().also { files[virtualFile] = stamp to it }
}

private fun PsiFile.parse(): AmperFileContent {
    val declarations = mutableListOf<PackageDeclaration>()
    val applied = mutableListOf<VirtualFile>()
    // Text that isn't YAML (yet) declares nothing.
    val root = try { Yaml().compose(text.reader()) } catch (e: YAMLException) { null }
    for (entry in (root as? MappingNode)?.value ?: emptyList()) {
        val key = (entry.keyNode as? ScalarNode)?.value ?: continue
        val items = (entry.valueNode as? SequenceNode)?.value ?: continue
        if (key == "apply") {
            items.filterIsInstance<ScalarNode>().mapTo(applied) { VirtualFile(virtualFile.toNioPath().resolveSibling(it.value).normalize()) }
        }
        // Lists such as dependencies, test-dependencies and dependencies@jvm.
        else if (key.substringBefore('@').removePrefix("test-") == "dependencies") {
            for (item in items) {
                // An item is its notation, or a one-entry map from its notation to its settings.
                val notation = (item as? MappingNode)?.value?.singleOrNull()?.keyNode ?: item
                if (notation !is ScalarNode) continue
                val pkg = createPackage(project, AmperModel.Fragment.Notation.MavenDependency(notation.value)) ?: continue
                declarations += PackageDeclaration(pkg, PsiElement(this, notation.startMark.index, notation.endMark.index))
            }
        }
    }
    return declarations to applied
}
