// Stand-in for Realm's model base class (Realm's engine can't run on the JVM): holds the change
// listeners of a stored object. Its fields are transient, so Gson and the store leave them out.
package io.realm

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

abstract class RealmObject {
    @Transient
    internal var loaded = true

    @Transient
    internal val listeners = CopyOnWriteArrayList<Pair<Handler, RealmChangeListener<RealmObject>>>()

    val isLoaded: Boolean
        get() = loaded

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> addChangeListener(listener: RealmChangeListener<E>) {
        // Accepts any object, stored or not; Realm throws for an object it does not manage.
        listeners.add(Handler(Looper.myLooper()!!) to (listener as RealmChangeListener<RealmObject>))
        Realm.live.add(this)
    }

    fun removeAllChangeListeners() {
        listeners.clear()
        Realm.live.remove(this)
    }

    internal fun notifyListeners() {
        listeners.forEach { (handler, listener) -> handler.post { listener.onChange(this) } }
    }
}
