// Stand-in for the host IDE API: a piece of HTML.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val html: String) {
  override fun toString() = html

  companion object {
    fun text(text: String) = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  }
}
