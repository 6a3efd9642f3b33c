/*
 * Stand-in for Realm Java's annotations (io.realm.annotations), part of the in-memory Realm
 * replacement in stubs/: the served library is native-only for Android devices.
 */
package io.realm.annotations

/** The field that identifies a row: copyToRealmOrUpdate replaces the row with the same key. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** A field that is not stored state. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
