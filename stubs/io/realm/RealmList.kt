// Stand-in for Realm's list type (Realm's engine can't run on the JVM). It copies on write, so a
// thread may iterate it while a transaction on another thread changes it; the store adds what a
// transaction puts in a stored object's list to the table of its class.
package io.realm

import java.util.concurrent.CopyOnWriteArrayList

class RealmList<E> : CopyOnWriteArrayList<E>() {
    /** Deletes the listed objects from the store, and so from this and every stored list. */
    fun deleteAllFromRealm() = Realm.delete(filterIsInstance<RealmObject>())
}
