// Stand-in for the host IDE API: digests, file helpers, URLs and HTTP downloads.
package com.intellij.util.io

import com.intellij.openapi.progress.ProgressIndicator
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.net.http.*
import java.net.http.HttpClient.Redirect
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

object DigestUtil {
  fun md5(): MessageDigest = MessageDigest.getInstance("MD5")
}

fun hashToHexString(input: String, digest: MessageDigest): String = HexFormat.of().formatHex(digest.digest(input.toByteArray()))

fun Path.createDirectories(): Path = Files.createDirectories(this)

fun Path.outputStream(): OutputStream = Files.newOutputStream(this)

object URLUtil {
  fun containsScheme(url: String) = Regex("^[a-zA-Z][\\w+.-]*://").containsMatchIn(url)
}

object HttpRequests {
  fun request(url: String) = RequestBuilder(url)

  class RequestBuilder internal constructor(private val url: String) {
    private var redirects = true

    fun followRedirects(follow: Boolean) = apply { redirects = follow }

    /** An IOException when the answer is not 2xx. */
    fun saveToFile(file: Path, indicator: ProgressIndicator?): Path {
      // The indicator is never read, so no progress is reported and the download cannot be
      // cancelled through it, unlike the IDE's HttpRequests.
      val client = HttpClient.newBuilder().followRedirects(if (redirects) Redirect.NORMAL else Redirect.NEVER).build()
      val response = client.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray())
      if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()} from $url")
      return Files.write(file, response.body())
    }
  }
}
