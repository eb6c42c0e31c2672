// Stand-in for Realm's live results (Realm's engine can't run on the JVM): a list that runs its
// query again after each committed transaction, on the Looper of the thread that listens to it.
package io.realm

import android.os.Handler
import android.os.Looper
import java.util.AbstractList
import java.util.concurrent.CopyOnWriteArrayList

class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    @Volatile
    private var rows: List<E> = emptyList()
    private val listeners = CopyOnWriteArrayList<Pair<Handler, RealmChangeListener<RealmResults<E>>>>()

    @Volatile
    var isLoaded = false
        private set

    override val size: Int
        get() = rows.size

    override fun get(index: Int): E = rows[index]

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.add(Handler(Looper.myLooper()!!) to listener)
        Realm.live.add(this)
    }

    fun removeAllChangeListeners() {
        listeners.clear()
        Realm.live.remove(this)
    }

    /**
     * Gives true even when there were no rows; Realm's gives false for empty results.
     */
    fun deleteAllFromRealm(): Boolean {
        Realm.delete(rows)
        rows = emptyList()
        return true
    }

    internal fun load() {
        rows = query.run()
        isLoaded = true
    }

    internal fun notifyListeners() {
        listeners.forEach { (handler, listener) ->
            handler.post {
                load()
                listener.onChange(this)
            }
        }
    }
}
