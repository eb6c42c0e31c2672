// Stand-in for Realm's query (Realm's engine can't run on the JVM): matches the named fields of the
// objects in one table of the in-memory store.
package io.realm

import android.os.Handler
import android.os.Looper

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<(Any?) -> Boolean>()

    fun equalTo(field: String, value: String?) = where(field) { it == value }

    fun lessThan(field: String, value: Long) = where(field) { (it as Number).toLong() < value }

    fun greaterThanOrEqualTo(field: String, value: Long) = where(field) { (it as Number).toLong() >= value }

    private fun where(name: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val field = Realm.fields(clazz).first { it.name == name }
        conditions.add { test(field.get(it)) }
        return this
    }

    fun findAll() = RealmResults(this).apply { load() }

    /**
     * The results come unloaded and are loaded on this thread's Looper a turn later, as a query run
     * in the background would be, so what the caller posts now still sees them unloaded; then their
     * listeners run.
     */
    fun findAllAsync(): RealmResults<E> {
        val results = RealmResults(this)
        val handler = Handler(Looper.myLooper()!!)
        handler.post {
            handler.post {
                results.load()
                results.notifyListeners()
            }
        }
        return results
    }

    fun findFirst(): E? = run().firstOrNull()

    /**
     * Gives a loaded object at once when a row matches, and otherwise a blank unstored object that
     * never loads; Realm's loads later and tells listeners.
     */
    fun findFirstAsync(): E = findFirst() ?: clazz.newInstance().apply { loaded = false }

    internal fun run(): List<E> = Realm.read {
        Realm.table(clazz).values.filter { row -> conditions.all { it(row) } }.map { clazz.cast(it) }
    }
}
