package example

import java.nio.file.Files
import java.nio.file.Path

fun main() {
  val dir = Files.createTempDirectory("sample")
  Path.of("example/sample").toFile().copyRecursively(dir.toFile())
  javaExample(dir.resolve("java"))
}
