// Stand-in for the host IDE's browser launcher: prints the address.
package com.intellij.ide

import com.intellij.host.HostConsole

object BrowserUtil {
  fun browse(url: String) = HostConsole.print("[browser] $url")
}
