/*
 * Tests the data layer against Realm and the served files: what guide and channel fetches store,
 * the cap on guide requests in flight, when channel refreshes are due, store observation and the
 * id counter. store saves channels and waits for the save, and the tests read results through a
 * realm opened per test instance.
 */
package net.ralnevo.iptv2

import android.net.ConnectivityManager
import io.realm.Realm
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.DataService
import net.ralnevo.iptv2.data.RealmDbService
import net.ralnevo.iptv2.data.helper.getNextIdFromModel
import net.ralnevo.iptv2.data.model.AutoIncrementEntity
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.ChannelStream
import net.ralnevo.iptv2.data.model.TvShow
import net.ralnevo.iptv2.net.SyncManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val realm = Realm.getDefaultInstance()

    @Before
    fun setUp() = TestApp.reset()

    private fun store(vararg keys: String) = TestApp.complete(RealmDbService.saveChannelsAsync(keys.map { key ->
        Channel(key, key).apply { streams.add(ChannelStream("mp2", "http://127.0.0.1/$key")) }
    }))

    private fun shows() = realm.where(TvShow::class.java).findAll()

    @Test
    fun outdatedEpgIsFetchedAndOnlyShowsNotEndedAreStored() {
        store("a")
        // Marking channels as just updated means no channel refresh is due, so only guides are
        // fetched.
        Config.notifyChannelsUpdated()
        // Ended finished an hour ago, so only Now and Next may be stored.
        TestApp.files["/a.json"] = TestApp.epgJson(Triple("Ended", -7200, -3600), Triple("Now", -1800, 1800), Triple("Next", 1800, 5400))
        val subscription = DataService.observeChannels().subscribe()
        TestApp.await { shows().size == 2 }
        subscription.dispose()
        val channel = TestApp.channel("a")
        // Ids 2 and 3 follow from the id counter starting at 2.
        assertEquals(listOf("Now" to 2L, "Next" to 3L), channel.epg.map { it.name to it.id })
        assertEquals(listOf("a", "a"), channel.epg.map { it.channelKey })
        assertNotEquals(0L, channel.lastSync)
        // Fetching the same guide again still leaves two shows, so stored shows are not
        // duplicated.
        TestApp.complete(SyncManager.fetchEpg("a"))
        assertEquals(2, shows().size)
    }

    @Test
    fun channelRefreshKeepsFavouriteAndKeysStreams() {
        TestApp.files["/playlist_alpha.json"] = TestApp.channelJson("a")
        TestApp.complete(SyncManager.fetchChannels())
        realm.executeTransaction { TestApp.channel("a").favourite = true }
        TestApp.complete(SyncManager.fetchChannels())
        val channel = TestApp.channel("a")
        assertTrue(channel.favourite)
        assertEquals(listOf("a#0", "a#1"), channel.streams.map { it.key })
        // Two stream rows after two refreshes means the first refresh's streams were not left
        // behind.
        assertEquals(2, realm.where(ChannelStream::class.java).findAll().size)
    }

    @Test
    fun thirdRequestInFlightIsRefusedUntilTheBackendAnswers() {
        val gate = CountDownLatch(1)
        val arrived = CountDownLatch(2)
        TestApp.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                arrived.countDown()
                gate.await()
                return MockResponse().setBody("[]")
            }
        }
        store("a", "b", "c")
        var done = 0
        SyncManager.fetchEpg("a").subscribe { done++ }
        SyncManager.fetchEpg("b").subscribe { done++ }
        arrived.await()
        var error: Throwable? = null
        // With a and b held at the server, the third fetch fails during subscribe, before any
        // answer arrives.
        SyncManager.fetchEpg("c").subscribe({}, { error = it })
        assertTrue(error is SyncManager.TooManyRequestsException)
        // Once both have answered, a fetch for c completes, so answered requests free their slots.
        gate.countDown()
        TestApp.await { done == 2 }
        TestApp.complete(SyncManager.fetchEpg("c"))
        // requests never subscribed, or disposed before the answer, hold no slot
        repeat(2) { SyncManager.fetchEpg("a") }
        repeat(2) { SyncManager.fetchEpg("a").subscribe().dispose() }
        // If any of the four calls above held a slot, this fetch would be refused.
        TestApp.complete(SyncManager.fetchEpg("c"))
    }

    @Test
    fun channelsAreRefreshedOnlyAfterADayOnlineOnWifi() {
        assertTrue(DataService.shouldUpdateChannels())
        // On mobile data no refresh is due, even though none has been done.
        TestApp.network(ConnectivityManager.TYPE_MOBILE)
        assertFalse(DataService.shouldUpdateChannels())
        TestApp.network(ConnectivityManager.TYPE_WIFI)
        // Back on Wi-Fi, an update that was just recorded means no refresh is due yet.
        Config.notifyChannelsUpdated()
        assertFalse(DataService.shouldUpdateChannels())
    }

    @Test
    fun oneEpgFetchPerEmission() {
        store("a", "b")
        Config.notifyChannelsUpdated()
        TestApp.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // This is synchronized because MockWebServer calls the dispatcher on its own
                // thread while the test reads the list.
                synchronized(TestApp.requests) { TestApp.requests.add(request.path) }
                return MockResponse().setResponseCode(500)
            }
        }
        val subscription = DataService.observeChannels().subscribe()
        TestApp.await { TestApp.requests.isNotEmpty() }
        Thread.sleep(200)
        TestApp.await { true }
        subscription.dispose()
        // Only a's guide is requested: the emission starts one guide fetch, and its 500 leads
        // neither to a retry nor to a fetch for b.
        assertEquals(listOf("/a.json"), TestApp.requests)
    }

    @Test
    fun storeIsObservedAndEndedShowsAreCleaned() {
        val emitted = ArrayList<List<String>>()
        val subscription = RealmDbService.observeChannels().subscribe { r -> emitted.add(r.map { it.key }) }
        store("a")
        TestApp.await { emitted.lastOrNull() == listOf("a") }
        var observed: Channel? = null
        RealmDbService.observeChannel("a").subscribe { observed = it }
        TestApp.await { observed != null }
        assertEquals("a", observed!!.key)

        val count = emitted.size
        val now = System.currentTimeMillis() / 1000
        // An end one minute ahead keeps the show from counting as ended when it is saved, and the
        // save must cause a new emission.
        TestApp.complete(RealmDbService.saveEpgAsync("a", listOf(TvShow("a").apply { endTime = now + 60 })))
        TestApp.await { emitted.size > count }
        // Moving the end a minute into the past makes the show ended, so cleaning removes it both
        // from the shows table and from the channel's guide.
        realm.executeTransaction { TestApp.channel("a").epg.first().endTime = now - 60 }
        TestApp.complete(RealmDbService.cleanOutdatedEpg())
        assertEquals(0, shows().size)
        assertEquals(0, TestApp.channel("a").epg.size)
        subscription.dispose()
    }

    @Test
    fun idCounterStartsAtTwoAndKnowsOnlyItsModels() {
        assertEquals(1, realm.where(AutoIncrementEntity::class.java).findAll().size)
        assertEquals(2L, realm.getNextIdFromModel(TvShow::class.java))
        assertEquals(3L, realm.getNextIdFromModel(TvShow::class.java))
        val error = runCatching { realm.getNextIdFromModel(Channel::class.java) }.exceptionOrNull()
        assertTrue(error is RuntimeException)
    }
}
