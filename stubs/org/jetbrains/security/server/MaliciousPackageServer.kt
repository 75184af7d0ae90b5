// Stand-in for the malicious-package server: an HTTP server on 127.0.0.1 at a port chosen at start
// that answers POST /api/v4/mal with the entries of its data file matching the posted packages.
package org.jetbrains.security.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.packageChecker.model.dto.MaliciousPackageDto
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import org.jetbrains.security.package_.Package

class MaliciousPackageServer(dataFile: Path) : AutoCloseable {
  private val mapper = jacksonObjectMapper()
  private val entries: List<MaliciousPackageDto> = mapper.readValue(dataFile.toFile())
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/api/v4/mal") { exchange ->
      exchange.use {
        // Type, namespace, name and version must all agree.
        val posted = mapper.readValue<List<Package>>(it.requestBody).toSet()
        val body = mapper.writeValueAsBytes(entries.filter { entry -> entry.pkg.toPackage() in posted })
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
      }
    }
    start()
  }

  val baseUrl = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
