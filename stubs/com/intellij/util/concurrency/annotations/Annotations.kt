// Stand-in for the host IDE API: threading contract annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock

annotation class RequiresBackgroundThread
