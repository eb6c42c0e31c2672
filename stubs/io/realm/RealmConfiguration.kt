// Stand-in for Realm's configuration (Realm's engine can't run on the JVM): the in-memory store
// lives as long as the process, so there is nothing to migrate or delete.
package io.realm

class RealmConfiguration private constructor() {
    class Builder {
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration()
    }
}
