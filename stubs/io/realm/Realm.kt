// Stand-in for the Realm database, whose engine is native code for Android devices only and can't
// load on the JVM: one in-memory store for the life of the process, a table per model class keyed
// by its @PrimaryKey field, with only the members that this app calls. Queries hand out the stored
// objects themselves, so what a transaction changes in them is what is stored.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    /** Whether the current thread is inside a transaction. */
    val isInTransaction: Boolean
        get() = lock.isHeldByCurrentThread

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    /** Runs the block on this thread, one transaction at a time; listeners hear of the commit. */
    fun executeTransaction(transaction: Transaction) {
        // If the block throws, its changes stay, since stored objects are edited in place, whereas
        // Realm cancels the transaction; the lock is reentrant, so a nested transaction runs here,
        // where Realm throws.
        lock.lock()
        try {
            transaction.execute(this)
            storeListed()
        } finally {
            lock.unlock()
        }
        live.forEach {
            if (it is RealmResults<*>) it.notifyListeners() else (it as RealmObject).notifyListeners()
        }
    }

    /** Runs the block on a background thread and calls back on this thread's Looper. */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess, onError: Transaction.OnError) {
        val handler = Handler(Looper.myLooper()!!)
        thread(isDaemon = true) {
            try {
                executeTransaction(transaction)
                handler.post { onSuccess.onSuccess() }
            } catch (e: Throwable) {
                handler.post { onError.onError(e) }
            }
        }
    }

    /** Adds the object and those in its lists; a primary key that is stored already is an error. */
    fun <E : RealmObject> copyToRealm(obj: E): E = copy(obj, false)

    /** As copyToRealm, but a stored object with the same key takes the new field values in place. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = copy(obj, true)

    /**
     * Does nothing here; in Realm an instance holds resources until it is closed on its own
     * thread.
     */
    fun close() {
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmObject> copy(obj: E, update: Boolean): E {
        check(isInTransaction) { "Cannot modify the store outside of a transaction" }
        val table = table(obj.javaClass)
        val key = primaryKey(obj)
        val stored = table[key] as E?
        if (stored != null && !update) {
            throw IllegalArgumentException("Primary key value already exists: $key")
        }
        // A new object is stored itself, so later changes to the caller's object reach the store;
        // Realm stores a copy and returns a managed object.
        val target = stored ?: obj
        for (field in fields(obj.javaClass)) {
            val value = field.get(obj)
            if (value is RealmList<*>) {
                val rows = value.map { copy(it as RealmObject, update) }
                (field.get(target) as RealmList<RealmObject>).apply {
                    clear()
                    addAll(rows)
                }
            } else if (target !== obj) {
                field.set(target, value)
            }
        }
        table[key] = target
        return target
    }

    companion object {
        private val lock = ReentrantLock()
        private val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
        private val fieldCache = HashMap<Class<*>, List<Field>>()

        /** Results and objects with listeners: after each commit they are loaded again and told. */
        internal val live = CopyOnWriteArraySet<Any>()

        @JvmStatic
        fun init(context: Context) {
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
        }

        @JvmStatic
        fun getDefaultInstance() = Realm()

        internal fun <T> read(block: () -> T): T {
            lock.lock()
            try {
                return block()
            } finally {
                lock.unlock()
            }
        }

        internal fun table(clazz: Class<*>) = tables.getOrPut(clazz) { LinkedHashMap() }

        /** The model's own fields, RealmObject's left out. */
        internal fun fields(clazz: Class<*>): List<Field> = synchronized(fieldCache) {
            fieldCache.getOrPut(clazz) {
                generateSequence<Class<*>>(clazz) { it.superclass }
                    .takeWhile { it != RealmObject::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                    .onEach { it.isAccessible = true }
                    .toList()
            }
        }

        private fun primaryKey(obj: RealmObject) =
            fields(obj.javaClass).first { it.isAnnotationPresent(PrimaryKey::class.java) }.get(obj)

        /** Objects that a transaction put into a stored object's list are stored in their tables. */
        private fun storeListed() {
            var added: Boolean
            do {
                added = false
                for (row in tables.values.flatMap { it.values }) {
                    for (field in fields(row.javaClass).filter { RealmList::class.java.isAssignableFrom(it.type) }) {
                        for (item in field.get(row) as RealmList<*>) {
                            val table = table(item!!.javaClass)
                            val key = primaryKey(item as RealmObject)
                            if (!table.containsKey(key)) {
                                table[key] = item
                                added = true
                            }
                        }
                    }
                }
            } while (added)
        }

        /** Removes the objects from their tables and from every stored list. */
        internal fun delete(rows: List<RealmObject>) {
            check(lock.isHeldByCurrentThread) { "Cannot modify the store outside of a transaction" }
            val gone = Collections.newSetFromMap(java.util.IdentityHashMap<RealmObject, Boolean>())
            gone.addAll(rows)
            rows.forEach { table(it.javaClass).remove(primaryKey(it)) }
            for (row in tables.values.flatMap { it.values }) {
                fields(row.javaClass).filter { RealmList::class.java.isAssignableFrom(it.type) }
                    .forEach { (it.get(row) as RealmList<*>).removeAll { item -> item in gone } }
            }
        }
    }
}
