/*
 * Tests MaliciousRepositoryServer, which asks the malicious-package server about packages. Against
 * the sample server, only the asked packages that match are returned, with their risks. PackageDto
 * takes the namespace from the search coordinates. Against a local HTTP server that fails a set
 * number of times, the client retries up to attemptsToCheck and then throws.
 */
package com.intellij.packageChecker.model

import com.intellij.packageChecker.model.dto.PackageDto
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.ClientData
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.server.MaliciousPackageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MaliciousRepositoryServerTest {
  private val jsonKit = Package(PackageType.maven, "org.acme", "json-kit", "2.1.0")
  private val fastjsonx = Package(PackageType.pypi, null, "fastjsonx", "1.0.3")

  /**
   * attemptsToCheck is 3, which is the request count the last test expects.
   */
  private fun repository(baseUrl: String) = MaliciousRepositoryServer(
    ClientData("test", "1"), ResourceUrl(baseUrl, LocalDateTime.now().plusHours(1)), attemptsToCheck = 3
  )

  @Test
  fun `lookup returns the matching entries with their risks`() {
    MaliciousPackageServer(Path.of("example/sample/malicious-packages.json")).use { server ->
      val asked = listOf(jsonKit, jsonKit.copy(version = "2.2.0"), fastjsonx, fastjsonx.copy(name = "httpkit"))
      // Of the four packages asked for, only jsonKit 2.1.0 and fastjsonx 1.0.3 come back; another
      // version or another name does not match.
      val found = runBlocking { repository(server.baseUrl).getMalicious(asked) }
      assertEquals(listOf(jsonKit to listOf("MAL-1", "MAL-2"), fastjsonx to listOf("MAL-3")),
                   found.map { it.pkg to it.risks.map { risk -> risk.id } })
    }
  }

  @Test
  fun `namespace is the first of three search coordinates unless it is null`() {
    fun namespace(searchCoordinates: String) =
      PackageDto("maven", "lib", "1.0", "", "", searchCoordinates, "").toPackage().namespace
    assertEquals("org.x", namespace("org.x:lib:1.0"))
    // The literal text null as the first part, and a coordinate with only two parts, both give a
    // null namespace.
    assertNull(namespace("null:lib:1.0"))
    assertNull(namespace("lib:1.0"))
  }

  /** Answers 500 to the first [failures] requests, then an empty list; counts the requests. */
  private fun <T> withFlakyServer(failures: Int, block: (baseUrl: String, requests: () -> Int) -> T): T {
    var requests = 0
    // Port 0 lets the system pick a free port, which is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      exchange.use {
        // The counter rises before the check. With failures = 1, the first request gets 500 with
        // no body and the second gets 200.
        if (++requests <= failures) it.sendResponseHeaders(500, -1)
        else {
          // The length 2 is the byte size of the body [].
          it.sendResponseHeaders(200, 2)
          it.responseBody.write("[]".toByteArray())
        }
      }
    }
    server.start()
    try {
      return block("http://127.0.0.1:${server.address.port}") { requests }
    }
    finally {
      // The server is stopped in finally, so a failing assertion does not leave it running.
      server.stop(0)
    }
  }

  @Test
  fun `a failed try is followed by another`() = withFlakyServer(1) { baseUrl, requests ->
    assertEquals(emptyList<Any>(), runBlocking { repository(baseUrl).getMalicious(listOf(jsonKit)) })
    // One failed request and one successful one make two requests.
    assertEquals(2, requests())
  }

  @Test
  fun `a server that keeps failing gets attemptsToCheck tries, then the failure is thrown`() =
    withFlakyServer(Int.MAX_VALUE) { baseUrl, requests ->
      assertThrows<IOException> { runBlocking { repository(baseUrl).getMalicious(listOf(jsonKit)) } }
      // With Int.MAX_VALUE failures every request fails, so the count equals attemptsToCheck.
      assertEquals(3, requests())
    }
}
