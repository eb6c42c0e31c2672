// Stand-in for Realm's listener type (Realm's engine can't run on the JVM): called with the results
// or object after a committed transaction.
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
