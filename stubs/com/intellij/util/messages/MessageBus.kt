// Stand-in for the IDE platform's message bus: topics, connections that subscribe listeners, and a
// publisher that calls every listener subscribed to a topic at once.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(parent: Disposable? = null): MessageBusConnection =
    MessageBusConnection(this).also { connection ->
      connections += connection
      parent?.let { Disposer.register(it, connection) }
    }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for (connection in connections) {
        for (listener in connection.listeners(topic)) {
          try {
            method.invoke(listener, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            // Delivery stops at the first listener that throws, while the IDE's bus calls the
            // remaining listeners before it throws.
            throw e.targetException
          }
        }
      }
      null
    })
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler
  }

  internal fun listeners(topic: Topic<*>) = subscriptions.filter { it.first == topic }.map { it.second }

  override fun dispose() {
    bus.connections -= this
  }
}
