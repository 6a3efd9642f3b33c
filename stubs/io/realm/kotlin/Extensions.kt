/*
 * Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin), part of the in-memory Realm
 * replacement in stubs/.
 */
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = where(T::class.java)

fun <T : RealmObject> RealmQuery<T>.oneOf(propertyName: String, value: Array<Int>): RealmQuery<T> =
    matching { row -> value.any { it == fieldValue(row, propertyName) } }
