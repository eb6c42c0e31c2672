/*
 * Shared Robolectric helpers for the tests. A MockWebServer answers from the files map and logs
 * request paths. reset points SyncManager at that server, restores default settings, wipes the
 * Realm store and reports Wi-Fi. The server, settings and store live for the whole process, so
 * reset must run before each test or state carries over. await and complete idle the main Looper
 * so that work posted to it, including results sent from other threads, lands before assertions.
 */
package net.ralnevo.iptv2

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.reactivex.Completable
import io.realm.Realm
import net.ralnevo.iptv2.core.App
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.helper.createAutoIncrementEntityIfNotExist
import net.ralnevo.iptv2.data.model.AutoIncrementEntity
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.ChannelStream
import net.ralnevo.iptv2.data.model.TvShow
import net.ralnevo.iptv2.net.SyncManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Test helpers: a local backend, a clean store and settings, the network type, waiting. */
object TestApp {
    /** Path to body; a missing path answers 404. */
    val files = HashMap<String, String>()
    /**
     * Paths in the order the server received them; the dispatcher runs on the server's thread, so
     * writes lock the list.
     */
    val requests = ArrayList<String>()

    private val fileDispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            synchronized(requests) { requests.add(request.path) }
            // The recorded path keeps any query string, so a key must match it exactly:
            // "/epg?id=1" and "/epg" are different entries.
            val body = files[request.path] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setBody(body)
        }
    }

    /**
     * Started on first use and kept for the process, so all tests share one port and reset only
     * swaps the dispatcher.
     */
    val server: MockWebServer by lazy { MockWebServer().apply { start() } }

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** Empty store with a fresh id counter, default settings, Wi-Fi, the backend at [server]. */
    fun reset() {
        files.clear()
        // The root path has a body, so a request to the backend root gets 200 rather than 404.
        files["/"] = ":-)"
        synchronized(requests) { requests.clear() }
        server.dispatcher = fileDispatcher
        // Both endpoints are the server's root URL, which ends in a slash.
        SyncManager.BACKEND_ENDPOINT = server.url("/").toString()
        SyncManager.IPTV_SERVER = server.url("/").toString()
        Config.reset()
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { r ->
            listOf(Channel::class.java, ChannelStream::class.java, TvShow::class.java, AutoIncrementEntity::class.java)
                .forEach { r.where(it).findAll().deleteAllFromRealm() }
        }
        // The id counter was deleted with the other rows, so it is created again after the wipe.
        realm.createAutoIncrementEntityIfNotExist()
        // Wi-Fi by default; tests call network with another ConnectivityManager type to change it.
        network(ConnectivityManager.TYPE_WIFI)
    }

    fun network(type: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The network is always reported connected and available, whatever the type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Runs the main Looper until [done] holds, for 10 s at most. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs every task already posted to the main Looper, including tasks other
            // threads posted meanwhile; the 5 ms sleep lets background threads progress between
            // rounds.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Checked after done, so a condition met on the last round still passes; past 10 s the
            // test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /** Subscribes and runs the main Looper until it ends; an error is thrown. */
    fun complete(completable: Completable) {
        var done = false
        var error: Throwable? = null
        // Both callbacks set done, so await returns either way; the error is kept and rethrown on
        // the test thread.
        completable.subscribe({ done = true }, { error = it; done = true })
        await { done }
        error?.let { throw it }
    }

    /**
     * Throws when no channel has the key, so it also asserts that the channel was stored.
     */
    fun channel(key: String) = Realm.getDefaultInstance().where(Channel::class.java).equalTo(Channel.KEY, key).findFirst()!!

    /**
     * Each channel is named after its key and has two streams, mp4 and mp2; channelJson("a") gives
     * one channel with keyname a and name "Name a".
     */
    fun channelJson(vararg keys: String) = keys.joinToString(",", "[", "]") {
        """{"keyname":"$it","name":"Name $it","epg_id":1,"stream_urls":[""" +
                """{"stream_type":"mp4","stream_url":"http://127.0.0.1/$it.mp4"},""" +
                """{"stream_type":"mp2","stream_url":"http://127.0.0.1/$it.mp2"}]}"""
    }

    /** Shows as JSON, each given as title to start and end in seconds from now. */
    fun epgJson(vararg shows: Triple<String, Long, Long>): String {
        // Times are epoch seconds: Triple("News", -60, 600) gives a show that began a minute ago
        // and ends in ten minutes.
        val now = System.currentTimeMillis() / 1000
        return shows.joinToString(",", "[", "]") { (title, start, end) ->
            """{"title":"$title","desc":"","start_time":${now + start},"end_time":${now + end}}"""
        }
    }
}
