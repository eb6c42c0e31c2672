/*
 * Mutable holder of three nullable strings named after the stream types.
 */
package net.ralnevo.iptv2.data.helper

class ChannelStreams {
    var mp4: String? = null
    var mp2: String? = null
    var ext: String? = null
}
