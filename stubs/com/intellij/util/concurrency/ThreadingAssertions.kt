// Stand-in for the host IDE API: thread checks.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  /** Fails on the Swing event dispatch thread. */
  fun assertBackgroundThread() = check(!EventQueue.isDispatchThread())
}
