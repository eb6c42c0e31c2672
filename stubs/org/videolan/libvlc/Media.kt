// Stand-in for LibVLC's media (the native engine can't run here): keeps its Uri; as nothing is
// decoded, no track is known.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC, val uri: Uri) {

    open class Track(val codec: String?, val originalCodec: String?)

    class VideoTrack(codec: String?, originalCodec: String?, val width: Int, val height: Int, val sarNum: Int, val sarDen: Int) :
        Track(codec, originalCodec)

    /**
     * Parses nothing and raises no parsed event, unlike LibVLC.
     */
    fun parseAsync() = true

    fun getTrack(index: Int): Track? = null
}
