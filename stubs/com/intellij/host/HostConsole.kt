// Stand-in for the host IDE's user interface in text mode: every popup, chooser, dialog and notification
// writes to standard output and reads the user's answer from standard input.
package com.intellij.host

import java.io.BufferedReader

object HostConsole {
  var input: BufferedReader = System.`in`.bufferedReader()
  /** When set, every printed line is kept here too, so a caller can read back what the user saw. */
  var printed: MutableList<String>? = null

  fun print(line: String) {
    synchronized(this) {
      println(line)
      printed?.add(line)
    }
  }

  /** Reads one line; null at the end of input. */
  fun readLine(): String? = synchronized(this) { input.readLine() }

  /** Prints [title] and the numbered [items], then reads the chosen number; null when cancelled with an empty line. */
  fun choose(title: String, items: List<String>): Int? {
    print(title)
    items.forEachIndexed { i, item -> print("  ${i + 1}. $item") }
    print("choose a number (empty line cancels):")
    val answer = readLine()?.trim().orEmpty()
    return answer.toIntOrNull()?.minus(1)?.takeIf { it in items.indices }
  }

  /** Prints [prompt] with [initial] and reads a line; an empty line keeps [initial], the end of input cancels with null. */
  fun ask(prompt: String, initial: String?): String? {
    print("$prompt [${initial.orEmpty()}]:")
    val answer = readLine() ?: return null
    return answer.ifEmpty { initial.orEmpty() }
  }
}
