// Stand-in for the host IDE: reads the plug-in's descriptor, META-INF/plugin.xml, from the classpath.
package com.intellij.host

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptor {
  private val root: Element by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                 ?: error("META-INF/plugin.xml is not on the classpath")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  private fun children(parent: Element): List<Element> =
    (0 until parent.childNodes.length).map { parent.childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attributes(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  /** Attributes of each extension with the qualified name [name], such as "com.intellij.projectService", in descriptor order. */
  fun extensions(name: String): List<Map<String, String>> =
    children(root).filter { it.tagName == "extensions" }.flatMap { extensions ->
      val ns = extensions.getAttribute("defaultExtensionNs")
      children(extensions).filter { "$ns.${it.tagName}" == name }.map { it.attributes() }
    }

  /** Attributes of each `<action>` under `<actions>`. */
  fun actions(): List<Map<String, String>> =
    children(root).filter { it.tagName == "actions" }.flatMap { children(it) }.filter { it.tagName == "action" }.map { it.attributes() }

  /** Creates an instance of [className] with its no-argument constructor. */
  fun instantiate(className: String): Any =
    Class.forName(className, true, PluginDescriptor::class.java.classLoader).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
}
