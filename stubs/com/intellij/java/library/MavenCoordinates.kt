// Stand-in for the IDE platform's Maven coordinates of a library.
package com.intellij.java.library

data class MavenCoordinates(val groupId: String, val artifactId: String, val version: String)

class LibraryWithMavenCoordinatesProperties(val mavenCoordinates: MavenCoordinates?)
