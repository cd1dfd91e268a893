// Stand-in for the host IDE API: topics and message buses (publishing reaches child buses).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Topics here have no broadcast direction, so publishing always reaches child buses, as the IDE's
 * default direction to children does.
 */
class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus(private val parent: MessageBus?) {
  private val children = CopyOnWriteArrayList<MessageBus>()
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

  init { parent?.children?.add(this) }

  fun connect(parentDisposable: Disposable) = MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

  /** Calls each subscriber in turn; one that fails is logged. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      val a = args.orEmpty()
      if (method.declaringClass == Any::class.java) method.invoke(topic, *a)
      else subscribers(topic).forEach { s ->
        runCatching { method.invoke(s, *a) }.onFailure { logger<MessageBus>().error(it.cause ?: it) }
      }.let { null }
    })

  private fun subscribers(topic: Topic<*>): List<Any> =
    connections.flatMap { c -> c.subscriptions.filter { it.first == topic }.map { it.second } } + children.flatMap { it.subscribers(topic) }

  internal fun dispose() = parent?.children?.remove(this)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  internal val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  init { bus.connections += this }

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler
  }

  override fun dispose() = bus.connections.minusAssign(this)
}
