// Stand-in for Firebase Realtime Database's DataSnapshot: one child's data as it was stored, read
// back into the asked class.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier

class DataSnapshot internal constructor(val key: String?, internal val data: Any?) {

    /**
     * Builds the asked class from the stored fields through its no-argument constructor; data that
     * does not fit the class gives null.
     */
    fun <T> getValue(valueType: Class<T>): T? = try {
        @Suppress("UNCHECKED_CAST")
        convert(data, valueType) as T?
    } catch (e: Exception) {
        // Data that does not fit the class gives null in this stub, unlike Firebase, which throws
        // a DatabaseException.
        null
    }
}

internal fun convert(data: Any?, type: Class<*>): Any? {
    if (data == null) return null
    val boxed = type.kotlin.javaObjectType
    return when {
        boxed.isInstance(data) -> data
        data is Number && boxed == Int::class.javaObjectType -> data.toInt()
        data is Number && boxed == Long::class.javaObjectType -> data.toLong()
        data is Number && boxed == Double::class.javaObjectType -> data.toDouble()
        data is Number && boxed == Float::class.javaObjectType -> data.toFloat()
        data is Map<*, *> -> {
            val value = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            val fields = fieldsOf(type).associateBy { it.name }
            data.forEach { (name, child) ->
                fields[name]?.let { field -> convert(child, field.type)?.let { field.set(value, it) } }
            }
            value
        }
        else -> throw IllegalArgumentException("${data.javaClass.name} does not map to ${type.name}")
    }
}

/** The instance fields of the class and its superclasses, made accessible. */
internal fun fieldsOf(type: Class<*>): List<Field> =
    generateSequence(type) { it.superclass }
        .takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
