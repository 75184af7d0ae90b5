package com.intellij.packageChecker.java

import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.openapi.roots.impl.libraries.LibraryEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.packageChecker.model.Package
import org.jetbrains.security.package_.PackageType

/** The Maven package of a library with Maven coordinates; null for any other library. */
fun createPackage(library: Library): Package? {
  val coordinates = ((library as? LibraryEx)?.properties as? LibraryWithMavenCoordinatesProperties)?.mavenCoordinates ?: return null
  return Package(PackageType.maven, coordinates.groupId, coordinates.artifactId, coordinates.version)
}

/**
 * Maps every package of the trees under [roots] to the roots that bring it in; a root that no
 * other root brings in maps to none. A node without a package is left out with its subtree.
 */
fun <N> rootDependencies(roots: List<N>, toPackage: (N) -> Package?, children: (N?) -> List<N>): Map<Package, List<Package>> {
  val result = LinkedHashMap<Package, MutableList<Package>>()
  for (root in roots) {
    val rootPackage = toPackage(root) ?: continue
    result.getOrPut(rootPackage) { mutableListOf() }
    val seen = hashSetOf(rootPackage)
    val queue = ArrayDeque(children(root))
    while (queue.isNotEmpty()) {
      val node = queue.removeFirst()
      val pkg = toPackage(node) ?: continue
      if (!seen.add(pkg)) continue
      result.getOrPut(pkg) { mutableListOf() } += rootPackage
      queue += children(node)
    }
  }
  return result
}
