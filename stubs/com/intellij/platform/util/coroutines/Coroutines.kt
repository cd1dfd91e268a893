// Stand-in for the host IDE API: coroutine scope helpers.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/** A failing child does not cancel it. */
fun CoroutineScope.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineName(name))
