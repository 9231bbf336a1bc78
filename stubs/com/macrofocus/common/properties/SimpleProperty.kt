// Replacement of the properties library (com.macrofocus.common.properties), which no registry here
// serves: a value that tells its listeners when it changes to a different value.
package com.macrofocus.common.properties

interface PropertyListener<T> {
    fun propertyChanged(event: PropertyEvent<T>)
}

class PropertyEvent<T>(val oldValue: T, val newValue: T)

class SimpleProperty<T>(initialValue: T) {
    private val listeners = ArrayList<PropertyListener<T>>()

    // Stores the new value before it tells the listeners; an equal value tells nobody (NaN equals NaN).
    var value: T = initialValue
        set(newValue) {
            val oldValue = field
            if (oldValue == newValue) return
            field = newValue
            listeners.toList().forEach { it.propertyChanged(PropertyEvent(oldValue, newValue)) }
        }

    fun addPropertyListener(listener: PropertyListener<T>) {
        listeners.add(listener)
    }
}
