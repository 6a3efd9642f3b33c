/*
 * Stand-in for Realm Java (io.realm): the served library ships only Android device native
 * libraries and cannot load on the JVM. This is an in-memory store with just the members the app
 * calls: rows kept by primary key, queries, sorts, transactions that roll back on failure, and
 * live results and objects whose listeners get change sets on the looper that added them.
 */
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

enum class Sort { ASCENDING, DESCENDING }

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}

fun interface RealmObjectChangeListener<T> {
    fun onChange(t: T, changeSet: ObjectChangeSet?)
}

/** Deletions index the old list; insertions and changes index the new one. */
class OrderedCollectionChangeSet(val deletions: IntArray, val insertions: IntArray, val changes: IntArray)

class ObjectChangeSet(val changedFields: Array<String>)

/** A plain mutable list. */
open class RealmList<E> : ArrayList<E>()

/** Field names of a committed transaction's changed rows; the rows inserted and deleted are left out. */
private typealias Changes = Map<RealmObject, List<String>>

/** Something told after each commit, on the looper of the thread that registered it. */
internal abstract class Registration(val realm: Realm) {
    private val handler = Looper.myLooper()?.let { Handler(it) }

    fun post(block: () -> Unit) {
        val run = { if (!realm.isClosed) block() }
        handler?.post(run) ?: run()
    }

    abstract fun onCommit(changes: Changes)
}

internal object Fields {
    private val cache = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The stored fields: those of the model classes, less static and @Ignore ones. */
    fun of(clazz: Class<*>): List<Field> = cache.getOrPut(clazz) {
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isAnnotationPresent(Ignore::class.java) }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun primaryKey(clazz: Class<*>): Field? = of(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun values(obj: RealmObject): List<Any?> = of(obj.javaClass).map { it.get(obj) }

    /** Reads a field or a linked field such as "freebie.date"; a missing link gives null. */
    fun value(obj: Any?, path: String): Any? = path.split(".").fold(obj) { current, name ->
        current?.let { target -> of(target.javaClass).first { it.name == name }.get(target) }
    }
}

internal class Store {
    val tables = HashMap<Class<*>, MutableList<RealmObject>>()
    val lock = ReentrantLock()
    val registrations = CopyOnWriteArrayList<Registration>()

    fun table(clazz: Class<*>): MutableList<RealmObject> = tables.getOrPut(clazz) { ArrayList() }

    /** Reads wait for a transaction of another thread, so they never see it half done. */
    fun <T> read(block: () -> T): T = lock.withLock(block)
}

/** The rows and field values at the start of a transaction. */
private class Snapshot(store: Store) {
    val tables = store.tables.mapValues { ArrayList(it.value) }
    val values = IdentityHashMap<RealmObject, List<Any?>>().apply {
        store.tables.values.forEach { table -> table.forEach { put(it, Fields.values(it)) } }
    }
}

class Realm private constructor(internal val store: Store) {

    var isClosed = false
        private set
    private var mSnapshot: Snapshot? = null
    val isInTransaction get() = mSnapshot != null

    companion object {
        @Volatile private var defaultStore = Store()
        private val asyncExecutor = Executors.newSingleThreadExecutor { Thread(it, "realm-async").apply { isDaemon = true } }

        /** Each init is a new app process here, so it starts an empty store, as a new data dir would. */
        fun init(context: Context) {
            defaultStore = Store()
        }

        /**
         * Each call builds a new Realm over the shared store, unlike Realm Java, which hands back
         * the same reference-counted instance on a thread.
         */
        fun getDefaultInstance(): Realm = Realm(defaultStore)
    }

    /** Closing stops this instance's listeners; an open transaction is rolled back. */
    fun close() {
        if (mSnapshot != null) cancelTransaction()
        isClosed = true
        store.registrations.removeAll { it.realm === this }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    /**
     * Nothing checks for an open transaction. A second begin on the same thread takes the
     * reentrant lock again and replaces the snapshot, where Realm Java throws
     * IllegalStateException.
     */
    fun beginTransaction() {
        store.lock.lock()
        mSnapshot = Snapshot(store)
    }

    fun commitTransaction() {
        // Without an open transaction this returns quietly, where Realm Java throws
        // IllegalStateException.
        val snapshot = mSnapshot ?: return
        mSnapshot = null
        val changes = IdentityHashMap<RealmObject, List<String>>()
        store.tables.values.forEach { table ->
            table.forEach { obj ->
                val before = snapshot.values[obj] ?: return@forEach
                val changed = Fields.of(obj.javaClass).filterIndexed { i, field -> field.get(obj) != before[i] }
                if (changed.isNotEmpty()) changes[obj] = changed.map { it.name }
            }
        }
        store.lock.unlock()
        store.registrations.forEach { registration -> registration.post { registration.onCommit(changes) } }
    }

    fun cancelTransaction() {
        val snapshot = mSnapshot ?: return
        mSnapshot = null
        store.tables.forEach { (clazz, table) ->
            table.clear()
            snapshot.tables[clazz]?.let { table.addAll(it) }
        }
        snapshot.values.forEach { (obj, values) -> Fields.of(obj.javaClass).forEachIndexed { i, field -> field.set(obj, values[i]) } }
        store.lock.unlock()
    }

    /** Commits what the block wrote, or rolls it back and rethrows when the block throws. */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        beginTransaction()
        try {
            transaction(this)
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    /** Runs the transaction on a background thread with its own instance. */
    fun executeTransactionAsync(transaction: (Realm) -> Unit) {
        val store = store
        asyncExecutor.execute {
            val realm = Realm(store)
            try {
                realm.executeTransaction(transaction)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                realm.close()
            }
        }
    }

    /**
     * Stores a copy of the object, or writes its fields into the stored row with the same primary
     * key, and returns the stored object. Linked objects are stored the same way.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        val clazz = obj.javaClass
        val table = store.table(clazz)
        val key = Fields.primaryKey(clazz)
        val existing = key?.let { field -> table.firstOrNull { field.get(it) == field.get(obj) } }
        @Suppress("UNCHECKED_CAST")
        val stored = (existing ?: clazz.getDeclaredConstructor().newInstance().also { table.add(it) }) as E
        Fields.of(clazz).forEach { field ->
            val value = field.get(obj)
            field.set(stored, if (value is RealmObject) copyToRealmOrUpdate(value) else value)
        }
        return stored
    }

    internal fun delete(objects: Collection<RealmObject>) {
        val doomed = objects.toCollection(java.util.Collections.newSetFromMap(IdentityHashMap()))
        store.tables.values.forEach { table -> table.removeAll { it in doomed } }
    }
}

open class RealmObject {
    @Transient internal var realm: Realm? = null
    /** False from findFirstAsync until its load reaches the looper, as the first listener call. */
    @Transient var isLoaded = true
        internal set

    /**
     * Called with the changed field names after each commit that changes this object; after
     * findFirstAsync, first called once with no change set.
     */
    fun <E : RealmObject> addChangeListener(listener: RealmObjectChangeListener<E>) {
        @Suppress("UNCHECKED_CAST")
        val self = this as E
        val realm = realm ?: return
        val registration = object : Registration(realm) {
            override fun onCommit(changes: Changes) {
                // A deleted row is never reported here, while Realm Java calls object listeners
                // with an ObjectChangeSet whose isDeleted is true.
                changes[self]?.let { listener.onChange(self, ObjectChangeSet(it.toTypedArray())) }
            }
        }
        realm.store.registrations.add(registration)
        if (!isLoaded) registration.post {
            isLoaded = true
            listener.onChange(self, null)
        }
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val predicates = ArrayList<(E) -> Boolean>()
    private var comparator: Comparator<E>? = null

    internal fun fieldValue(obj: E, fieldName: String) = Fields.value(obj, fieldName)

    internal fun matching(predicate: (E) -> Boolean): RealmQuery<E> = apply { predicates.add(predicate) }

    fun equalTo(fieldName: String, value: String?) = matching { fieldValue(it, fieldName) == value }

    fun equalTo(fieldName: String, value: Int?) = matching { fieldValue(it, fieldName) == value }

    fun equalTo(fieldName: String, value: Boolean?) = matching { fieldValue(it, fieldName) == value }

    /** Nulls come first in ascending order and last in descending order. */
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> = apply {
        @Suppress("UNCHECKED_CAST")
        val ascending = compareBy<E, Comparable<Any>?>(nullsFirst<Comparable<Any>>()) { fieldValue(it, fieldName) as Comparable<Any>? }
        comparator = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    internal fun run(): List<E> = realm.store.read {
        @Suppress("UNCHECKED_CAST")
        val rows = realm.store.table(clazz).filter { row -> predicates.all { it(row as E) } } as List<E>
        comparator?.let { rows.sortedWith(it) } ?: rows
    }

    fun findAll(): RealmResults<E> = RealmResults(realm, this, run())

    /** Empty until loaded on this thread's looper; the load calls the listeners once. */
    fun findAllAsync(): RealmResults<E> = RealmResults(realm, this, emptyList()).apply { loadAsync() }

    /** Listeners can only be added on a looper thread, so only such a thread's instance is kept with the row. */
    fun findFirst(): E? = run().firstOrNull()?.also { if (Looper.myLooper() != null) it.realm = realm }

    /**
     * The query runs at once, and the result is null when no row matches. Realm Java's
     * findFirstAsync never returns null but gives an unloaded placeholder object.
     */
    fun findFirstAsync(): E? = findFirst()?.also { it.isLoaded = false }

    fun count(): Long = run().size.toLong()
}

/** A live list: while it has listeners, each commit re-runs its query and reports the difference. */
class RealmResults<E : RealmObject> internal constructor(
    realm: Realm,
    private val query: RealmQuery<E>,
    private var rows: List<E>
) : AbstractList<E>() {
    private val changeListeners = CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>>()
    private val orderedListeners = CopyOnWriteArrayList<OrderedRealmCollectionChangeListener<RealmResults<E>>>()
    private val registration = object : Registration(realm) {
        override fun onCommit(changes: Changes) = update(changes)
    }

    override val size get() = rows.size

    override fun get(index: Int): E = rows[index]

    internal fun loadAsync() = registration.post {
        rows = query.run()
        notifyListeners(OrderedCollectionChangeSet(IntArray(0), IntArray(0), IntArray(0)))
    }

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        changeListeners.add(listener)
        register()
    }

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        orderedListeners.add(listener)
        register()
    }

    fun removeAllChangeListeners() {
        changeListeners.clear()
        orderedListeners.clear()
        registration.realm.store.registrations.remove(registration)
    }

    /**
     * No open transaction is needed here, while Realm Java throws IllegalStateException outside
     * one.
     */
    fun deleteAllFromRealm(): Boolean {
        registration.realm.delete(rows)
        rows = emptyList()
        return true
    }

    private fun register() {
        registration.realm.store.registrations.addIfAbsent(registration)
    }

    /**
     * A row whose own or linked fields changed is a change. When the rows kept their places the
     * change set names each deletion, insertion and change; when they moved, it deletes all old
     * rows and inserts all new ones.
     */
    private fun update(changes: Changes) {
        val old = rows
        val new = query.run()
        fun Collection<E>.has(row: E) = any { it === row }
        fun changed(row: Any?, seen: MutableSet<Any>): Boolean = row is RealmObject && seen.add(row) &&
            (changes.containsKey(row) || Fields.values(row).any { changed(it, seen) })

        val kept = old.filter { new.has(it) }
        val keptInNewOrder = new.filter { old.has(it) }
        val moved = kept.indices.any { kept[it] !== keptInNewOrder[it] }
        // When any kept row moved, every old row is reported deleted and every new row inserted.
        // Realm Java reports only the moved rows as deletions and insertions.
        val deletions = old.indices.filter { moved || !new.has(old[it]) }
        val insertions = new.indices.filter { moved || !old.has(new[it]) }
        val changed = if (moved) emptyList() else new.indices.filter {
            old.has(new[it]) && changed(new[it], java.util.Collections.newSetFromMap(IdentityHashMap()))
        }
        rows = new
        if (deletions.isEmpty() && insertions.isEmpty() && changed.isEmpty()) return
        notifyListeners(OrderedCollectionChangeSet(deletions.toIntArray(), insertions.toIntArray(), changed.toIntArray()))
    }

    private fun notifyListeners(changeSet: OrderedCollectionChangeSet) {
        changeListeners.forEach { it.onChange(this) }
        orderedListeners.forEach { it.onChange(this, changeSet) }
    }
}
