// Stand-in for Realm's annotation (Realm's engine can't run on the JVM): marks the field that keys a
// table of the in-memory store in io.realm.Realm.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
