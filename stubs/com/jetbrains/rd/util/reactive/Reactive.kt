// Stand-in for the host's reactive library: properties, signals and an observable set that notify their advisers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Signal<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
  }
}

interface IProperty<T> {
  var value: T
  fun set(value: T) { this.value = value }
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/** Advisers get the current value at once, then every change. */
class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isAlive) handler(value)
    changes.advise(lifetime, handler)
  }
}

enum class AddRemove { Add, Remove }

/** A set whose advisers are told of each element present at advise time, then of every add and remove. */
class ViewableSet<T> : AbstractMutableSet<T>() {
  class Event<T>(val kind: AddRemove, val value: T)

  private val elements = LinkedHashSet<T>()
  private val changes = Signal<Event<T>>()

  override val size: Int get() = elements.size

  override fun add(element: T): Boolean = elements.add(element).also { if (it) changes.fire(Event(AddRemove.Add, element)) }

  override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
    private val inner = elements.toList().iterator()
    private var last: T? = null
    override fun hasNext() = inner.hasNext()
    override fun next(): T = inner.next().also { last = it }
    @Suppress("UNCHECKED_CAST")
    override fun remove() { remove(last as T) }
  }

  override fun remove(element: T): Boolean = elements.remove(element).also { if (it) changes.fire(Event(AddRemove.Remove, element)) }

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (lifetime.isAlive) elements.toList().forEach { handler(Event(AddRemove.Add, it)) }
    changes.advise(lifetime, handler)
  }
}
