// Stand-in for the IDE's Maven support: an artifact of an imported Maven project, and a node of its
// dependency tree, as the import left them.
package org.jetbrains.idea.maven.model

data class MavenArtifact(val groupId: String?, val artifactId: String?, val version: String?)

class MavenArtifactNode(val artifact: MavenArtifact, val dependencies: List<MavenArtifactNode> = emptyList())

data class MavenId(val groupId: String?, val artifactId: String?, val version: String?) {
  val key: String get() = "$groupId:$artifactId:$version"
}
