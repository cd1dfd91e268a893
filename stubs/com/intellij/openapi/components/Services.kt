// Stand-in for the host IDE API: the service containers.
package com.intellij.openapi.components

import com.intellij.host.Host
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.*

annotation class Service(vararg val value: Level) {
  // Service levels are never checked: a container makes any class asked for, using its first
  // constructor whose parameters are all Project or CoroutineScope.
  enum class Level { APP, PROJECT }
}

abstract class ComponentManager(parent: ComponentManager?) : Disposable {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob(parent?.coroutineScope?.coroutineContext?.job) + Dispatchers.Default)
  val messageBus: MessageBus = MessageBus(parent?.messageBus)
  private val services = HashMap<Class<*>, Any>()

  /** Made on first request, with a constructor taking the project and/or a coroutine scope. */
  fun <T : Any> getService(type: Class<T>): T =
    type.cast(synchronized(services) { services[type] ?: create(type).also { services[type] = it } })

  private fun create(impl: Class<*>): Any {
    val constructor = impl.declaredConstructors.first { c ->
      c.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it == Project::class.java) this else coroutineScope.childScope(impl.name) }
    return constructor.newInstance(*args.toTypedArray()).also { if (it is Disposable) Disposer.register(this, it) }
  }

  override fun dispose() {
    coroutineScope.cancel()
    messageBus.dispose()
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = Host.app.getService(T::class.java)
