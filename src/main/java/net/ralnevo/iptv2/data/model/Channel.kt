package net.ralnevo.iptv2.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

import net.ralnevo.iptv2.util.utcDateTime

@SuppressWarnings("FieldCanBeLocal")
open class Channel() : RealmObject() {

    @SerializedName("keyname")
    @Index
    @PrimaryKey
    var key: String = ""

    @SerializedName("name")
    var name: String = ""

    @SerializedName("epg_id")
    var epgId: Long = 0L

    constructor(keyname: String, name: String): this() {
        this.key = keyname
        this.name = name
    }

    // position in channel lists
    var position: Int = 0
    // channel is marked as favourite
    var favourite: Boolean = false
    // time of the last sync
    var lastSync: Long = 0L

    @SerializedName("stream_urls")
    var streams: RealmList<ChannelStream> = RealmList()

    var epg: RealmList<TvShow> = RealmList()

    /**
     * True when fewer than two shows end after now; endTime is in seconds, hence millis / 1000.
     */
    fun hasOutdatedEpg(): Boolean {
        return if (epg.isEmpty()) {
            true
        } else epg.filter {
            it.endTime > utcDateTime().millis / 1000
        }.size < 2
    }

    /**
     * get ongoing shows:
     * up to [count] shows that have not ended yet
     */
    fun getOngoingTvShows(count: Int = 2): Array<TvShow> {
        // Keeps the order of epg and skips shows that have already ended.
        return epg.filter {
            it.endTime > utcDateTime().millis / 1000
        }.take(count).toTypedArray()
    }

    fun getStreamForQuality(quality: String): ChannelStream? {
        // Falls back to the first stream; null when there are no streams.
        return streams.firstOrNull { it.streamType == quality } ?: streams.firstOrNull()
    }

    override fun toString(): String {
        return "$name (key: $key, order: $position)"
    }

    /**
     * Channels are equal when their keys match, whatever the other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        return if(other is Channel)
            other.key == key
        else false
    }

    override fun hashCode() = key.hashCode()

    companion object {
        val KEY = "key"
        val FAVOURITE = "favourite"
    }
}
