/*
 * Realm and Gson model for one stream of a channel: its URL and its type, which
 * Channel.getStreamForQuality matches against the companion constants.
 */
package net.ralnevo.iptv2.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

@SuppressWarnings("FieldCanBeLocal")
open class ChannelStream() : RealmObject() {

    @PrimaryKey
    var key: String = ""

    /**
     * Reading this before the secondary constructor or deserialization sets it throws.
     */
    @SerializedName("stream_type")
    lateinit var streamType: String

    @SerializedName("stream_url")
    lateinit var streamUrl: String

    constructor(type: String, streamUrl: String): this() {
        this.streamType = type
        this.streamUrl = streamUrl
    }

    companion object {
        val STREAM_LOW_QUALITY = "mp4"
        val STREAM_HIGH_QUALITY = "mp2"
        val STREAM_EXTERNAL = "ext"
    }
}
