// Stand-in for Realm's annotation (Realm's engine can't run on the JVM); the in-memory store keeps
// no indexes, so it only marks the field.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index
