/*
 * Hands out sequential Long ids per model class from a single AutoIncrementEntity row stored in
 * Realm. createAutoIncrementEntityIfNotExist must run first, because updateIdByClassName asserts
 * that row exists. getNextIdFromModel then increments the counter for the class's simple name
 * inside a transaction and returns the new value.
 */
package net.ralnevo.iptv2.data.helper

import io.realm.Realm
import io.realm.RealmObject

import net.ralnevo.iptv2.data.model.AutoIncrementEntity

fun Realm.getNextIdFromModel(clazz: Class<out RealmObject>): Long {
    return if(isValidMethodCall()) {
        updateIdByClassName(this, clazz)
    } else -1
}

fun Realm.createAutoIncrementEntityIfNotExist() {
    if (this.where(AutoIncrementEntity::class.java)
            .findFirst() == null)
        createAutoIncrementEntity(this)

    // Closes this Realm instance whether or not a row was created, so the receiver must not be
    // used afterward.
    close()
}

private fun updateIdByClassName(realm: Realm, clazz: Class<out RealmObject>): Long {
    val autoIncrementEntity = realm
            .where(AutoIncrementEntity::class.java)
            .findFirst()!!

    // Reuses a transaction that is already open, since executeTransaction cannot be nested inside
    // one.
    if (realm.isInTransaction) {
        autoIncrementEntity.incrementByClassName(clazz.simpleName)
        realm.copyToRealmOrUpdate(autoIncrementEntity)
    } else {
        realm.executeTransaction {
            autoIncrementEntity.incrementByClassName(clazz.simpleName)
            it.copyToRealmOrUpdate(autoIncrementEntity)
        }
    }

    return autoIncrementEntity.findByClassName(clazz.simpleName)
}

// calls made while Realm instantiates objects reflectively must not bump the ids
private fun isValidMethodCall(): Boolean {
    val list = Thread.currentThread().stackTrace

    for (each in list) {
        if (each.methodName == "newInstance") {
            return false
        }
    }
    return true
}

private fun createAutoIncrementEntity(realm: Realm) {
    realm.executeTransaction {
        it.copyToRealm(AutoIncrementEntity())
    }
}
