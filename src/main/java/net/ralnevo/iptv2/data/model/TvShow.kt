/*
 * Realm-stored, Gson-mapped TV programme entry for one channel, with times kept as Unix seconds
 * and helpers that turn them into local clock text and a progress percentage; instances sort by
 * start time.
 */
package net.ralnevo.iptv2.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Seconds

open class TvShow() : RealmObject(), Comparable<TvShow> {
    @PrimaryKey
    var id: Long = 0

    @Index
    var channelKey: String? = null

    @SerializedName("title")
    var name: String = ""

    var desc: String = ""

    @SerializedName("start_time")
    var startTime: Long = 0 //unix seconds

    @SerializedName("end_time")
    var endTime: Long = 0 //unix seconds

    constructor(channelKey: String) : this() {
        this.channelKey = channelKey
    }

    /**
     * Seconds are scaled to milliseconds and read as UTC, then moved to the device's default zone,
     * so formatting shows local wall-clock time.
     */
    fun startTime(): DateTime = DateTime(startTime * 1000L, DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault())

    fun startTimeString(): String = startTime().toString("HH:mm")


    /**
     * Calculate progress of tv show as the percentage of its duration
     * elapsed since its start.
     */
    fun calculateProgress(): Int {
        val startDate = DateTime(startTime * 1000, DateTimeZone.UTC)
        val now = DateTime()
        val elapsed = Seconds.secondsBetween(startDate, now)

        // Example: start 1000, end 4600, now 1900 gives 900 / 3600 * 100 = 25, and the float
        // result is truncated.
        return (Math.abs(elapsed.seconds).toFloat() / (endTime - startTime) * 100).toInt()
    }

    override fun compareTo(other: TvShow): Int = (startTime - other.startTime).toInt()

    companion object {
        val START_TIME = "startTime"
        val END_TIME = "endTime"
        val EPG_ID = "epgId"
    }

}
