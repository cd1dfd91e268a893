// Stand-in for the host IDE API: progress indicators.
package com.intellij.openapi.progress

class ProgressIndicator

/** Runs [action] in the calling coroutine's thread. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(ProgressIndicator())
