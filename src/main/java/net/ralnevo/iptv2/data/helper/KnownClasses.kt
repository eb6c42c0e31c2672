/*
 * Simple class names that AutoIncrementEntity maps to its per-model id counters.
 */
package net.ralnevo.iptv2.data.helper

object KnownClasses {
    val TV_SHOW = "TvShow"
    val CHANNEL_STREAM = "ChannelStream"
}
