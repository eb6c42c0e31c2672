/*
 * Builds on the Realm channel observation with a side effect that runs on every emission of the
 * channel list. On each emission it decides whether to refetch the whole list or the EPG of one
 * channel through SyncManager. The inner subscriptions ignore their results and only log failures.
 */
package net.ralnevo.iptv2.data

import io.reactivex.Observable
import io.realm.RealmResults
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.net.SyncManager
import net.ralnevo.iptv2.util.Const
import timber.log.Timber
import java.util.concurrent.Semaphore

object DataService {

    private const val CHANNELS_UPDATE_LIMIT_MILLIS = Const.DAY_MILLIS
    private const val EPG_UPDATE_LIMIT_MILLIS = CHANNELS_UPDATE_LIMIT_MILLIS

    val sem = Semaphore(4)

    fun observeChannels(): Observable<RealmResults<Channel>>
    {

        return RealmDbService.observeChannels()
                .doOnNext { channels ->
                    Timber.v("observeChannels() - changed")
                    // An empty list forces a fetch regardless of network or timestamp. Otherwise a
                    // refetch needs the update interval to have passed and an online Wi-Fi
                    // connection.
                    if (channels.size == 0 || shouldUpdateChannels()) {
                        SyncManager.fetchChannels()
                                .subscribe({
                                }, { e -> Timber.e(e, "fetchChannels failed") })
                    } else {
                        for (channel in channels) {
                            if (channel.hasOutdatedEpg() && SyncManager.isOnline
                                    && System.currentTimeMillis() - channel.lastSync > EPG_UPDATE_LIMIT_MILLIS) {
                                SyncManager.fetchEpg(channel.key)
                                        .subscribe({
                                        }, { e -> Timber.e(e, "fetchEpg failed") })
                                // Only the first qualifying channel gets an EPG fetch per
                                // emission, and the rest wait for a later emission.
                                break
                            }
                        }
                    }
                }
    }

    internal fun shouldUpdateChannels(): Boolean {
        return (System.currentTimeMillis() - Config.channelsUpdateMillis() >= CHANNELS_UPDATE_LIMIT_MILLIS
                && SyncManager.isOnline && SyncManager.isWifiNetwork)
    }

    fun observeChannel(channelKey: String): Observable<Channel> {
        return RealmDbService.observeChannel(channelKey)
    }

}
