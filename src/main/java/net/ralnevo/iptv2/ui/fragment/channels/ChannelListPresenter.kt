/*
 * Presenter for the channel list. While its view is attached it subscribes to
 * DataService.observeChannels, caches each emitted list and pushes it to the view, and it disposes
 * the subscription on detach. Errors are only logged with Timber. Playback requests go straight to
 * Playback.start.
 */
package net.ralnevo.iptv2.ui.fragment.channels

import android.content.Context

import io.reactivex.disposables.Disposable

import net.ralnevo.iptv2.data.DataService
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.player.Playback
import net.ralnevo.iptv2.ui.fragment.list.ListFragmentPresenter

import timber.log.Timber

class ChannelListPresenter : ListFragmentPresenter<ChannelListMvpView, Channel>() {

    private var subscriber: Disposable? = null
    private var channels: List<Channel>? = null

    override fun onViewDetached() {
        subscriber?.dispose()
    }

    override fun onViewAttached() {
        subscriber = DataService.observeChannels()
            .subscribe({
                channels = it
                mvpView?.updateListData(it)
            },{
                Timber.e(it, "observeChannels() - err")
            })
    }


    fun startChannelPlayback(context: Context, channel: Channel) {
        Playback.start(context, channel)
    }
}
