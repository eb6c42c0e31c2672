/*
 * Single Realm row with primary key 1, holding one Long counter per known model class, selected by
 * simple class name. Unknown names throw RuntimeException.
 */
package net.ralnevo.iptv2.data.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import net.ralnevo.iptv2.data.helper.KnownClasses

@SuppressWarnings("FieldCanBeLocal")
open class AutoIncrementEntity: RealmObject() {

    @PrimaryKey
    var id: Int = 1

    /**
     * Counters start at 1 and are incremented before they are read, so the first TvShow id issued
     * is 2.
     */
    var tvShow: Long = 1

    var channelStream: Long = 1

    fun incrementByClassName(className: String) {
        when(className) {
            KnownClasses.TV_SHOW ->
                tvShow += 1
            KnownClasses.CHANNEL_STREAM ->
                channelStream += 1
            else -> throw RuntimeException("Unknown model class name: $className")
        }
    }

    fun findByClassName(className: String): Long {
        return when(className) {
            KnownClasses.TV_SHOW ->
                tvShow
            KnownClasses.CHANNEL_STREAM ->
                channelStream
            else -> throw RuntimeException("Unknown model class name: $className")
        }
    }
}
