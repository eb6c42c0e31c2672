/*
 * Retrofit endpoints returning RxJava Singles: the channel list, and a per-channel programme list
 * whose file name is the channel string.
 */
package net.ralnevo.iptv2.net

import io.reactivex.Single
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.TvShow
import retrofit2.http.GET
import retrofit2.http.Path

interface BackendIface {

    @GET("playlist_alpha.json")
    fun fetchChannels(): Single<List<Channel>>

    @GET("{channel}.json")
    fun fetchEpg(@Path("channel") channel: String): Single<List<TvShow>>

}
