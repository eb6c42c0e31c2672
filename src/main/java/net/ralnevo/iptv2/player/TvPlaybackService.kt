/*
 * Plays a stream URL with LibVLC onto a SurfaceView inside a bound Android service and reports
 * player events to one registered listener. A client binds, gets the instance through
 * TvServiceBinder.getService, and calls setListener and bindSurface before startPlayback. Each
 * play call releases the current MediaPlayer and builds a new one on the shared LibVLC instance.
 * That new player gets the surface, and this class is registered as its event and layout callback.
 * Playing, Stopped and error events and new video layouts are forwarded to Callbacks, and
 * unbindSurface or onDestroy stop playback.
 */
package net.ralnevo.iptv2.player

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.view.SurfaceView

import net.ralnevo.iptv2.data.Config

import org.videolan.libvlc.IVLCVout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

import timber.log.Timber

class TvPlaybackService : Service(), MediaPlayer.EventListener, IVLCVout.Callback {

    /**
     * Both are created in onCreate. The mediaPlayer field is replaced on every play call, so
     * references to it held elsewhere can go stale.
     */
    lateinit var libVLC: LibVLC
    lateinit var mediaPlayer: MediaPlayer
    private val mBinder = TvServiceBinder()

    private var videoSurface: SurfaceView? = null
    private var aspectRatioChecked = false
    private var aspectRatioCheckRetries = 0

    private var playbackStartedTimestamp = -1L

    /**
     * Only one listener is kept; setListener overwrites any previous one, and nothing here clears
     * it.
     */
    private var callback: Callbacks? = null

    private val handler = Handler()


    override fun onCreate() {
        super.onCreate()

        Timber.v("onCreate()")
        val options = ArrayList<String>()
        options.add("--http-reconnect") // to add reconnection support for http streaming
        options.add("--network-caching=2000")     // Caching level in ms

        // The options are read once here, so a changed deinterlace setting only applies to a newly
        // created service.
        if (Config.getDeinterlace()) {
            // deinterlace setting
            options.add("--video-filter=deinterlace")
            options.add("--sout-deinterlace-mode=bob")

            Timber.v("onCreate() - deinterlace=bob")
        }

        libVLC = LibVLC(applicationContext, options)
        mediaPlayer = MediaPlayer(libVLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is stopped first so the callback and views come off the vout before the player
        // and LibVLC are released.
        stopPlayback()
        mediaPlayer.release()
        libVLC.release()
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    fun setListener(callback: Callbacks) {
        this.callback = callback
    }

    fun startPlayback(url: String) {
        Timber.v("startPlayback($url)")
        // Without a bound surface nothing plays, and the start timestamp is left unchanged.
        videoSurface?.let {
            play(it, url)
            playbackStartedTimestamp = System.currentTimeMillis()
        } ?: run {
            Timber.v("startPlayback($url) - videoSurface=null")
        }
    }

    fun stopPlayback() {
        Timber.v("stopPlayback()")
        releasePlayer()
    }

    fun bindSurface(surfaceView: SurfaceView) {
        Timber.v("bindSurface($surfaceView)")
        videoSurface = surfaceView
    }

    fun unbindSurface() {
        Timber.v("unbindSurface()")
        // Stops playback only when a surface was bound; a second call does nothing.
        videoSurface?.let {
            stopPlayback()
            videoSurface = null
        }

    }

    fun play(surface: SurfaceView, mediaUrl: String) {
        // Stops the previous player, detaches its views and releases it before a new player takes
        // over the same surface.
        releasePlayer()
        // releasePlayer only stops and detaches, so the old player is released here before the
        // field is overwritten.
        mediaPlayer.release()

        mediaPlayer = MediaPlayer(libVLC)
        mediaPlayer.setEventListener(this)
        mediaPlayer.vlcVout?.setVideoView(surface)
        mediaPlayer.vlcVout?.addCallback(this)
        // The vout gets the surface and this callback before attachViews, so onNewLayout for the
        // new player reaches this service.
        mediaPlayer.vlcVout?.attachViews()

        val uri = Uri.parse(mediaUrl)
        val media = Media(libVLC, uri).apply {
            parseAsync()
        }

        mediaPlayer.media = media
        mediaPlayer.play()
    }

    fun releasePlayer() {
        // stop() runs also while the stream is still opening or buffering, so it cannot start
        // later; the callback and views are always detached.
        mediaPlayer.stop()

        // Taking this class off the vout stops layout callbacks from a player that is about to be
        // released or replaced.
        mediaPlayer.vlcVout?.removeCallback(this)
        mediaPlayer.vlcVout?.detachViews()
    }

    override fun onEvent(event: MediaPlayer.Event) {
        // Only Playing, Stopped and EncounteredError reach the listener; other event types are
        // only logged or ignored.
        when (event.type) {
            MediaPlayer.Event.MediaChanged -> {
                Timber.v("MediaPlayer.Event.MediaChanged")
            }
            MediaPlayer.Event.Opening -> {
                Timber.v("MediaPlayer.Event.Opening")
            }
            MediaPlayer.Event.Playing -> {
                Timber.v("MediaPlayer.Event.Playing")

                callback?.onPlaybackStateChanged(STATE_PLAYING)
            }
            MediaPlayer.Event.Stopped -> {
                Timber.v("MediaPlayer.Event.Stopped")

                callback?.onPlaybackStateChanged(STATE_STOPPED)
            }
            MediaPlayer.Event.EncounteredError -> {
                Timber.e("MediaPlayer.Event.EncounteredError")

                callback?.onPlaybackError()
            }
        }
    }

    private fun checkAspectRatio() {
        Timber.v("checkAspectRatio()")

        if (!aspectRatioChecked) {
            val videoTrack = mediaPlayer.media?.getTrack(0) as Media.VideoTrack?

            if (videoTrack != null) {
                if (videoTrack.sarNum == 0 || videoTrack.sarDen == 0) {
                    return
                }

                Timber.v("checkAspectRatio() - track resolution = ${videoTrack.width}, ${videoTrack.height}, ${videoTrack.sarNum}, ${videoTrack.sarDen}")
                Timber.v("checkAspectRatio() - codecs = ${videoTrack.codec}, ${videoTrack.originalCodec}")

                val sar = videoTrack.sarNum / videoTrack.sarDen.toDouble()
                val displayWidth: Int
                val displayHeight: Int
                if (sar > 1) {
                    displayWidth = (videoTrack.width * sar).toInt()
                    displayHeight = videoTrack.height
                } else {
                    displayWidth = videoTrack.width
                    displayHeight = (videoTrack.height / sar).toInt()
                }


                Timber.v("checkAspectRatio() - displayWidth=$displayWidth, displayHeight=$displayHeight")
            } else {
                Timber.w("checkAspectRatio() - videoTrack = null")
            }
        }
    }

    /* Surface callbacks */

    override fun onSurfacesCreated(vlcVout: IVLCVout?) {
        Timber.v("onSurfacesCreated")
    }

    override fun onHardwareAccelerationError(vlcVout: IVLCVout?) {
    }

    override fun onSurfacesDestroyed(vlcVout: IVLCVout?) {
        Timber.v("onSurfacesDestroyed()")
    }

    override fun onNewLayout(
        vlcVout: IVLCVout?,
        width: Int,
        height: Int,
        visibleWidth: Int,
        visibleHeight: Int,
        sarNum: Int,
        sarDen: Int
    ) {
        Timber.v("onNewLayout($width, $height, $visibleWidth, $visibleHeight, $sarNum, $sarDen)")
        // Layout sizes from the vout go to the listener unchanged; nothing is forwarded when no
        // listener is set.
        callback?.onVideoSizeChanged(width, height, visibleWidth, visibleHeight, sarNum, sarDen)
    }

    /* Surface helpers */

    fun updateWindowSize(width: Int, height: Int) {
        Timber.v("updateWindowSize($width, $height)")
        // This applies only to the current player's vout. A later play call creates a new player,
        // and nothing here re-sends this size to it.
        mediaPlayer.vlcVout?.setWindowSize(width, height)
    }

    inner class TvServiceBinder : Binder() {
        /**
         * Returns the service object itself, so a client in the same process calls its methods
         * directly.
         */
        fun getService() = this@TvPlaybackService
    }

    interface Callbacks {
        fun onVideoSizeChanged(
            width: Int,
            height: Int,
            visibleWidth: Int,
            visibleHeight: Int,
            sarNum: Int,
            sarDen: Int
        )

        /**
         * The state value is one of the companion STATE_ constants.
         */
        fun onPlaybackStateChanged(state: Int)
        fun onPlaybackError()
    }

    companion object {
        val STATE_BUFFERING = 0
        val STATE_PLAYING = 1
        val STATE_STOPPED = 2
    }
}
