package example

import com.intellij.packageChecker.model.MaliciousRepositoryServer
import com.intellij.packageChecker.model.ResourceUrl
import com.intellij.packageChecker.service.MaliciousPackage
import com.intellij.packageChecker.toolwindow.preview.RiskPanels
import java.awt.GraphicsEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.ClientData
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.server.MaliciousPackageServer

// Does the IDE's part: starts the outside server, builds the sample projects (on a copy of
// example/sample, so that updates leave it as it is) and asks the plug-in's classes.
fun main() {
  System.setProperty("java.util.logging.SimpleFormatter.format", "%4\$s: %5\$s%n")
  val dir = Files.createTempDirectory("sample")
  File("example/sample").copyRecursively(dir.toFile())
  val found = javaExample(dir.resolve("java"))
  amperExample(dir.resolve("amper"))
  pythonExample(dir.resolve("python"))
  lookup(found)
  dir.toFile().deleteRecursively()
}

/** Asks the server stand-in, over the sample data, about packages in the data file and not, and [found]. */
private fun lookup(found: Collection<Package>) {
  MaliciousPackageServer(Path.of("example/sample/malicious-packages.json")).use { server ->
    val repository = MaliciousRepositoryServer(
      ClientData("example", "1.0"),
      ResourceUrl(server.baseUrl, LocalDateTime.now().plusHours(1))
    )
    val packages = listOf(
      Package(PackageType.maven, "org.acme", "json-kit", "2.1.0"),
      Package(PackageType.maven, "org.acme", "json-kit", "2.2.0"),
      Package(PackageType.pypi, null, "fastjsonx", "1.0.3"),
      Package(PackageType.pypi, null, "httpkit", "0.9.1")
    ) + found
    val malicious = runBlocking { repository.getMalicious(packages) }
    println("Malicious: ${malicious.size} of ${packages.size} packages")
    for (finding in malicious) {
      println("  ${finding.pkg}")
      finding.risks.forEach { println("    ${it.id} ${it.score} ${it.title}") }
    }
    if (!GraphicsEnvironment.isHeadless()) show(malicious)
  }
}

/** Shows each finding's risk panel in a tab of one window. */
private fun show(found: List<MaliciousPackage>) = SwingUtilities.invokeLater {
  JFrame("Malicious packages").apply {
    defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    contentPane = JTabbedPane().apply { found.forEach { addTab(it.pkg.name, RiskPanels(it.risks)) } }
    pack()
    isVisible = true
  }
}
