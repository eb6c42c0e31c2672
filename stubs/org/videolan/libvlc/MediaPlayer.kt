// Stand-in for LibVLC's player (the native engine can't run here): play() with a media set sends
// Opening, then Playing, on the main Looper, and it is playing from Playing on unless stop() came
// first; stop() sends Stopped; release() stops it too, silently. Nothing is decoded or drawn.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.view.SurfaceView

class MediaPlayer(val libVLC: LibVLC) {

    class Event(val type: Int) {
        companion object {
            const val MediaChanged = 0x100
            const val Opening = 0x102
            const val Playing = 0x104
            const val Stopped = 0x106
            const val EncounteredError = 0x10a
        }
    }

    interface EventListener {
        fun onEvent(event: Event)
    }

    private var listener: EventListener? = null
    private val handler = Handler(Looper.getMainLooper())

    var media: Media? = null
        set(value) {
            field = value
            send(Event.MediaChanged)
        }

    var isPlaying = false
        private set
    private var opening = false

    var isReleased = false
        private set

    /**
     * The view and window size are ignored, attach and detach call the callbacks at once, and
     * onNewLayout is never called, whereas LibVLC reports layouts as video plays.
     */
    val vlcVout: IVLCVout = object : IVLCVout {
        private val callbacks = ArrayList<IVLCVout.Callback>()
        override fun setVideoView(videoView: SurfaceView) {
        }

        override fun addCallback(callback: IVLCVout.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: IVLCVout.Callback) {
            callbacks.remove(callback)
        }

        override fun attachViews() = callbacks.toList().forEach { it.onSurfacesCreated(this) }

        override fun detachViews() = callbacks.toList().forEach { it.onSurfacesDestroyed(this) }

        override fun setWindowSize(width: Int, height: Int) {
        }
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun play() {
        if (media != null) {
            opening = true
            send(Event.Opening, Event.Playing)
        }
    }

    fun stop() {
        opening = false
        isPlaying = false
        send(Event.Stopped)
    }

    fun release() {
        opening = false
        isPlaying = false
        isReleased = true
    }

    private fun send(vararg types: Int) {
        handler.post {
            types.forEach {
                if (it == Event.Playing) {
                    if (!opening) return@forEach
                    opening = false
                    isPlaying = true
                }
                listener?.onEvent(Event(it))
            }
        }
    }
}
