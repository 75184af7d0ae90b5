package com.intellij.packageChecker.model

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import org.jetbrains.security.ClientData

/**
 * Posts packages as a JSON array of (type, namespace, name, version) to the base URL + path, with the
 * client data as the User-Agent header. A try fails on an exception, a non-2xx status or a body that
 * does not decode; after [attemptsToCheck] failed tries the last failure is thrown.
 */
abstract class GeneralRepositoryServer(
  private val clientData: ClientData,
  private val packagesUrlString: String,
  private val dbBaseUrl: ResourceUrl,
  private val attemptsToCheck: Int,
  private val requestTimeout: Duration
) {
  protected val objectMapper = jacksonObjectMapper()
  private val client = HttpClient.newHttpClient()

  protected suspend fun <D, R> getStatusForPackages(
    pkgs: Iterable<Package>,
    bodyHandler: HttpResponse.BodyHandler<List<D>>,
    map: (D) -> R
  ): List<R> {
    val request = HttpRequest.newBuilder(URI(dbBaseUrl.url + packagesUrlString))
      .header("Content-Type", "application/json")
      .header("User-Agent", "${clientData.product}/${clientData.version}")
      .timeout(requestTimeout)
      .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(pkgs.toList())))
      .build()
    var failure: Exception = IOException("No attempt to reach ${request.uri()}")
    repeat(attemptsToCheck) {
      try {
        val response = client.sendAsync(request, bodyHandler).await()
        if (response.statusCode() in 200..299) return response.body().map(map)
        failure = IOException("${request.uri()} answered ${response.statusCode()}")
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        failure = e
      }
    }
    throw failure
  }
}
