// Stand-in for a Kubernetes cluster's API server: answers GET on the manifests of one folder, read once at start.
package com.intellij.host.cluster

import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.yaml.snakeyaml.Yaml
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Date
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

private val clusterScoped = setOf("Namespace", "Node", "PersistentVolume", "StorageClass", "CustomResourceDefinition")
// SnakeYAML reads unquoted timestamps as dates; the API writes them as RFC 3339 text.
private val gson = GsonBuilder().registerTypeHierarchyAdapter(Date::class.java, JsonSerializer<Date> { d, _, _ -> JsonPrimitive(d.toInstant().toString()) }).create()

/**
 * Appends s, or es after s, to the lowercased kind, so NetworkPolicy gives networkpolicys and
 * Endpoints gives endpointses, where Kubernetes serves networkpolicies and endpoints.
 */
private fun plural(kind: String) = kind.lowercase() + if (kind.endsWith("s")) "es" else "s"

@Suppress("UNCHECKED_CAST")
private val Map<String, Any?>.metadata get() = this["metadata"] as MutableMap<String, Any?>

/** Serves the manifests (*.yaml, multi-document) of [folder] on 127.0.0.1:[port]; port 0 takes a free one (see `address.port`). */
fun startCluster(folder: Path, port: Int = 0): HttpServer {
  val objects = folder.listDirectoryEntries("*.yaml").sorted().flatMap { Yaml().loadAll(it.readText()).filterIsInstance<Map<String, Any?>>() }
  objects.filter { it["kind"] !in clusterScoped }.forEach { it.metadata.putIfAbsent("namespace", "default") }
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/") { exchange -> exchange.use { it.answer(folder, objects) } }
  server.start()
  return server
}

/**
 * Every HTTP method is answered as a GET, where the Kubernetes API server also creates, updates
 * and deletes objects.
 */
private fun HttpExchange.answer(folder: Path, objects: List<Map<String, Any?>>) {
  val path = requestURI.path.trimEnd('/')
  val s = path.split('/').drop(1)
  if (path == "/openapi/v2") return sendFile(folder.resolve("openapi-v2.json"))
  val apiVersion = when {
    s.size >= 3 && s[0] == "api" -> s[1]
    s.size >= 4 && s[0] == "apis" -> "${s[1]}/${s[2]}"
    else -> return notFound()
  }
  var rest = s.drop(if (s[0] == "api") 2 else 3)
  var namespace: String? = null
  if (rest.size >= 3 && rest[0] == "namespaces") {
    namespace = rest[1]
    rest = rest.drop(2)
  }
  if (rest.size == 3 && rest[0] == "pods" && rest[2] == "log") return sendFile(folder.resolve("${rest[1]}.log"), "text/plain")
  val found = objects.filter {
    it["apiVersion"] == apiVersion && plural(it["kind"].toString()) == rest[0] && (namespace == null || it.metadata["namespace"] == namespace)
  }
  when (rest.size) {
    // An empty result is named plain List, where Kubernetes names the list after the resource,
    // such as PodList.
    1 -> send(200, gson.toJson(mapOf("apiVersion" to apiVersion, "kind" to "${found.firstOrNull()?.get("kind") ?: ""}List", "items" to found)))
    2 -> found.firstOrNull { it.metadata["name"] == rest[1] }?.let { send(200, gson.toJson(it)) } ?: notFound()
    else -> notFound()
  }
}

private fun HttpExchange.sendFile(file: Path, type: String = "application/json") = if (file.exists()) send(200, file.readText(), type) else notFound()

private fun HttpExchange.notFound() =
  send(404, gson.toJson(mapOf("kind" to "Status", "apiVersion" to "v1", "status" to "Failure", "reason" to "NotFound", "code" to 404)))

private fun HttpExchange.send(code: Int, body: String, type: String = "application/json") {
  val bytes = body.toByteArray()
  responseHeaders.add("Content-Type", type)
  sendResponseHeaders(code, bytes.size.toLong())
  responseBody.write(bytes)
}

/** `<folder> [port]`: serves the folder until killed. */
fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: error("usage: <folder> [port]"))
  val server = startCluster(folder, args.getOrNull(1)?.toInt() ?: 18080)
  println("cluster stand-in on http://127.0.0.1:${server.address.port} serving $folder")
}
