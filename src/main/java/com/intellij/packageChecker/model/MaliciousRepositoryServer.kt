/*
 * Asks a remote service which packages are malicious. The shared request logic stays in
 * GeneralRepositoryServer, which receives the base URL, endpoint path, attempt count and timeout.
 * This class supplies only a JSON body decoder and a DTO-to-domain converter. The default
 * ResourceUrl is built at construction, with a time one hour after that moment.
 */
package com.intellij.packageChecker.model

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.packageChecker.model.dto.MaliciousPackageDto
import com.intellij.packageChecker.service.MaliciousPackage
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDateTime
import org.jetbrains.security.ClientData
import org.jetbrains.security.package_.Package

class MaliciousRepositoryServer(
  private val clientData: ClientData,
  private val dbBaseUrl: ResourceUrl = ResourceUrl(
      "https://vulnerability-search.example",
      LocalDateTime.now().plusHours(1)
  ),
  private val packagesUrlString: String = "/api/v4/mal",
  private val attemptsToCheck: Int = 3,
  private val requestTimeout: Duration = Duration.ofMinutes(5)
) : GeneralRepositoryServer(
  clientData,
  packagesUrlString,
  dbBaseUrl,
  attemptsToCheck,
  requestTimeout
), MaliciousRepository {

  override suspend fun getMalicious(pkgs: Iterable<Package>): List<MaliciousPackage> {
    // Buffers the whole body as bytes, then decodes it with objectMapper; the anonymous
    // TypeReference keeps the List element type that erasure would drop.
    val bodyHandler = HttpResponse.BodyHandler<List<MaliciousPackageDto>> {
      val upstream = HttpResponse.BodySubscribers.ofByteArray()
      HttpResponse.BodySubscribers.mapping(upstream) {
        objectMapper.readValue(it, object : TypeReference<List<MaliciousPackageDto>>() {})
      }
    }

    // Hands the packages, decoder and converter to the base class's shared request logic.
    return getStatusForPackages(pkgs, bodyHandler, MaliciousPackageDto::toMaliciousPackage)
  }
}
