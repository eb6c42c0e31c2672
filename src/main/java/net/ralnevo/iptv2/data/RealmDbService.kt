/*
 * Stores channels and their programme guide in Realm and exposes the stored data as RxJava
 * streams. Each write wraps executeTransactionAsync in a Completable, so the block runs on a
 * background thread and completion or error reaches the emitter. Each observer runs an async
 * query, emits its results and then every change, and removes its listeners on dispose.
 * Main-thread scheduling matters because Realm async queries and listeners need a Looper thread.
 */
package net.ralnevo.iptv2.data

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.RealmResults
import net.ralnevo.iptv2.data.helper.getNextIdFromModel
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.TvShow
import net.ralnevo.iptv2.util.utcDateTime
import timber.log.Timber

object RealmDbService {

    //region Writing data
    fun saveChannelsAsync(channels: List<Channel>): Completable {
        Timber.v("saveChannelsAsync(channels.size=${channels.size})")
        // The Completable completes once the whole list is committed, or fails with the exception
        // thrown inside the transaction.
        return Completable.create { emitter ->
            realm().executeTransactionAsync(
                    { realm ->
                        val dbChannels = realm.where(Channel::class.java).findAll()
                        channels.forEach {
                            // The stored favourite flag of the channel with the same key is copied
                            // onto the incoming object, so the upsert below keeps it.
                            val dbMatch = dbChannels.firstOrNull { c -> it.key == c.key }
                            if (dbMatch!=null) {
                                it.favourite = dbMatch.favourite
                            }
                            for ((i, stream) in it.streams.withIndex()) {
                                // Stream keys come from position, e.g. channel "abc" with two
                                // streams gets "abc#0" and "abc#1".
                                stream.key = "${it.key}#$i"
                            }
                            realm.copyToRealmOrUpdate(it)
                        }
                    },
                    { emitter.onComplete() },
                    { e -> emitter.onError(e) })
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
    }

    fun saveEpgAsync(channelKey: String, epg: List<TvShow>): Completable {
        Timber.v("saveEpgAsync($channelKey, epg.size=${epg.size})")
        // If no channel has this key, the !! inside the transaction throws and the Completable
        // fails through onError.
        return Completable.create { emitter ->
            realm().executeTransactionAsync(
                    { realm ->
                        val channel = realm.where(Channel::class.java).equalTo(Channel.KEY, channelKey).findFirst()!!
                        // Delete the stored shows first so the channel's list and the table hold
                        // only this batch.
                        channel.epg.deleteAllFromRealm()
                        epg.forEach {
                            // End times are in seconds, hence millis/1000; a show ending exactly
                            // now is dropped.
                            if (it.endTime > utcDateTime().millis/1000) {
                                it.id = realm.getNextIdFromModel(TvShow::class.java)
                                it.channelKey = channelKey
                                channel.epg.add(it)
                            }
                        }
                        // lastSync is in milliseconds, unlike the second-based show times.
                        channel.lastSync = System.currentTimeMillis()
                    },
                    { emitter.onComplete() },
                    { e -> emitter.onError(e) })
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
    }

    fun cleanOutdatedEpg(): Completable {
        Timber.v("cleanOutdatedEpg()")
        // A show ending exactly at the current second survives this pass.
        return Completable.create { emitter ->
            realm().executeTransactionAsync(
                    { realm ->
                        realm.where(TvShow::class.java).lessThan(TvShow.END_TIME, utcDateTime().millis/1000).findAll().deleteAllFromRealm()
                    },
                    { emitter.onComplete() },
                    { e -> emitter.onError(e) })
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
    }
    //endregion

    //region Observing data
    fun observeChannels(): Observable<RealmResults<Channel>> {
        return Observable.create<RealmResults<Channel>> { emitter ->
            val channels: RealmResults<Channel> = realm().where(Channel::class.java).findAllAsync()
            // This first emission may still be unloaded and is dropped by the isLoaded filter; the
            // listener then emits the loaded result.
            emitter.onNext(channels)
            channels.addChangeListener { r: RealmResults<Channel> -> emitter.onNext(r) }
            emitter.setCancellable { channels.removeAllChangeListeners() }
        }
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .filter { it.isLoaded }
    }

    fun observeEpg(): Observable<RealmResults<TvShow>> {
        // The cutoff is fixed at subscription, so shows ending later stay in the results until
        // cleanOutdatedEpg deletes them.
        return Observable.create<RealmResults<TvShow>> { emitter ->
                    val epg: RealmResults<TvShow> = realm().where(TvShow::class.java).greaterThanOrEqualTo(TvShow.END_TIME, utcDateTime().millis / 1000).findAllAsync()
                    emitter.onNext(epg)
                    epg.addChangeListener { r: RealmResults<TvShow> -> emitter.onNext(r) }
                    emitter.setCancellable { epg.removeAllChangeListeners() }
                }
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .filter { it.isLoaded }
    }

    fun observeChannel(channelKey: String): Observable<Channel> {
        return Observable.create<Channel> { emitter ->
            val channel: Channel = realm().where(Channel::class.java).equalTo(Channel.KEY, channelKey).findFirstAsync()
            // findFirstAsync returns at once; the isLoaded filter holds emissions back until the
            // query finishes.
            emitter.onNext(channel)
            channel.addChangeListener { r: Channel -> emitter.onNext(r) }
            emitter.setCancellable { channel.removeAllChangeListeners() }
        }
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .filter { it.isLoaded }
    }
    //endregion

    private fun realm(): Realm {
        return Realm.getDefaultInstance()
    }
}
