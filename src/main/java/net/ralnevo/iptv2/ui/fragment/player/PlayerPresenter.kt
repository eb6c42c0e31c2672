/*
 * Drives playback of one channel on the player screen. Attaching the view subscribes to changes of
 * that channel and to a server availability check. A stream starts only when a channel, a bound
 * playback service and a ready surface are all present. The channel, service binding and
 * surface-creation paths each end in notifyPlayback, so they may arrive in any order. A failed
 * check shows an error dialog and stops everything, and closing that dialog finishes the activity,
 * while service callbacks are forwarded to the view as buffering and video size updates.
 */
package net.ralnevo.iptv2.ui.fragment.player

import android.os.IBinder
import io.reactivex.disposables.Disposable
import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.DataService
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.mvp.presenter.BasePresenter
import net.ralnevo.iptv2.net.SyncManager
import net.ralnevo.iptv2.player.TvPlaybackService
import timber.log.Timber

class PlayerPresenter : BasePresenter<PlayerMvpView>(), TvPlaybackService.Callbacks {
    /**
     * Both subscriptions are kept so dispose can cancel them on detach or when the availability
     * check fails.
     */
    private var channelSubscription: Disposable? = null
    private var checkSubscription: Disposable? = null
    /**
     * Channel whose stream was last requested, compared by key to ignore repeated emissions.
     */
    private var channel: Channel? = null
    private var playbackService: TvPlaybackService? = null
    /**
     * Becomes true only when the view supplied a surface, and goes false again when the surface is
     * destroyed.
     */
    private var surfaceReady = false

    override fun onViewAttached() {
        // The view must be attached here, because the channel key is read through a non-null
        // assertion.
        channelSubscription = DataService.observeChannel(mvpView!!.getChannelKey())
                .subscribe({ this.notifyChannelChanged(it) })

        // Success carries nothing of use, so only the error branch acts.
        checkSubscription = SyncManager.checkIptvServerAvailability()
                .subscribe(
                        {},
                        { error ->
                            mvpView?.showErrorDialog(R.string.player_error_not_in_ralnevo_dialog)
                            // Stopping playback and both subscriptions here keeps a later channel
                            // emission from restarting the stream behind the error dialog.
                            dispose()
                        }
                )
    }

    fun updateWindowSize(width: Int, height: Int) {
        playbackService?.updateWindowSize(width, height)
    }

    override fun onViewDetached() {
        dispose()
    }

    private fun dispose() {
        playbackService?.stopPlayback()
        channelSubscription?.dispose()
        checkSubscription?.dispose()
    }

    private fun notifyChannelChanged(channel: Channel) {
        Timber.v("notifyChannelChanged(${channel.key}) - ${this.channel?.key}")
        // Example: a refresh that emits the same channel key again returns here, so the running
        // stream is not restarted.
        if (this.channel != null && this.channel?.key == channel.key) {
            return
        }
        this.channel = channel
        notifyPlayback()
    }

    private fun notifyPlayback() {
        if (surfaceReady && playbackService != null) {
            Timber.v("notifyPlayback() - quality=${Config.quality}")
            // Quality is read from Config when playback starts, and a missing channel or a missing
            // stream for that quality gives null, so nothing is played.
            val streamUrl = channel?.getStreamForQuality(Config.quality)?.streamUrl
            Timber.v("notifyPlayback() - url=$streamUrl")
            if (streamUrl != null) {
                playbackService?.startPlayback(streamUrl)
            }
        }
    }

    fun setServiceBound(binder: IBinder?) {
        Timber.v("setServiceBound($binder)")
        if (binder != null) {
            // The binder is cast to the service's own binder type, so it must come from a
            // TvPlaybackService connection.
            playbackService = (binder as TvPlaybackService.TvServiceBinder).getService()
            playbackService?.setListener(this)
            // If the surface was ready before the service was bound, this replays surface setup so
            // the new service gets the surface and playback starts.
            if (surfaceReady) {
                onSurfaceCreated()
            }
        } else {
            playbackService = null
        }
    }

    fun onSurfaceCreated() {
        val surfaceView = mvpView?.getSurfaceView()
        if (surfaceView != null) {
            surfaceReady = true
            playbackService?.bindSurface(surfaceView)
            notifyPlayback()
        } else {
            Timber.w("onSurfaceCreated - surface=null")
        }
    }

    fun onSurfaceChanged() {
    }

    fun onSurfaceDestroyed() {
        // Only the flag is cleared, and playback itself keeps running until dispose.
        surfaceReady = false
    }

    /* PLAYBACK SERVICE LISTENER ... */
    override fun onPlaybackError() {

    }

    override fun onPlaybackStateChanged(state: Int) {
        // States other than playing and buffering leave the progress indicator as it is.
        if (state == TvPlaybackService.STATE_PLAYING) {
            mvpView?.setBufferingProgressVisible(false)
        } else if (state == TvPlaybackService.STATE_BUFFERING) {
            mvpView?.setBufferingProgressVisible(true)
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int) {
        mvpView?.updateVideoSize(width, height, visibleWidth, visibleHeight, sarNum, sarDen)
    }

    fun onErrorDialogClosed() {
        mvpView?.finishActivity()
    }
}
