/*
 * Checks smaller rules under Robolectric: Channel's stream choice and guide freshness, TvShow's
 * progress and ordering, the provider check, outside-player failures, presenter caching by
 * PresenterLoader, routing of dialog actions, adapter bounds, divider offsets, Config defaults and
 * the logging interceptor. show builds shows for channel a with start and end in seconds relative
 * to now, which is fixed when the test instance is made.
 */
package net.ralnevo.iptv2

import android.graphics.Rect
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.ChannelStream
import net.ralnevo.iptv2.data.model.TvShow
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.PresenterLoader
import net.ralnevo.iptv2.net.LoggingInterceptor
import net.ralnevo.iptv2.net.SyncManager
import net.ralnevo.iptv2.player.Playback
import net.ralnevo.iptv2.ui.base.BaseDialogFragment
import net.ralnevo.iptv2.ui.base.FragmentActivityPresenter
import net.ralnevo.iptv2.ui.base.SimpleListAdapter
import net.ralnevo.iptv2.ui.dialog.PlayerErrorDialog
import net.ralnevo.iptv2.ui.recyclerview.DividerItemDecoration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() = TestApp.reset()

    private fun show(name: String, start: Long, end: Long) = TvShow("a").apply {
        this.name = name
        startTime = now + start
        endTime = now + end
    }

    @Test
    fun channelStreamsAndGuide() {
        val channel = Channel("a", "A").apply { streams.add(ChannelStream("mp4", "low")) }
        // Without an mp2 stream, asking for mp2 falls back to the only stream.
        assertEquals("low", channel.getStreamForQuality("mp2")!!.streamUrl)
        channel.streams.add(ChannelStream("mp2", "high"))
        // Once an mp2 stream exists, it is chosen.
        assertEquals("high", channel.getStreamForQuality("mp2")!!.streamUrl)
        // A channel with no streams gives null.
        assertNull(Channel("b", "B").getStreamForQuality("mp2"))

        // An empty guide is outdated.
        assertTrue(channel.hasOutdatedEpg())
        channel.epg.addAll(listOf(show("ended", -200, -100), show("now", -100, 100)))
        // An ended show plus the current one still counts as outdated.
        assertTrue(channel.hasOutdatedEpg())
        channel.epg.addAll(listOf(show("next", 100, 200), show("later", 200, 300)))
        // With two shows after the current one, the guide is no longer outdated.
        assertFalse(channel.hasOutdatedEpg())
        // Ongoing means the current show and the next one, so the ended show and the later one are
        // left out.
        assertEquals(listOf("now", "next"), channel.getOngoingTvShows().map { it.name })
    }

    @Test
    fun showProgressAndOrder() {
        // Half of a show running from 1800 s ago to 1800 s ahead has passed, so progress is 50,
        // within 1.
        assertEquals(50.0, show("x", -1800, 1800).calculateProgress().toDouble(), 1.0)
        val shows = listOf(show("b", 100, 200), show("a", -100, 100)).sorted()
        // a, which is running now, sorts before b, which starts later, even though b was listed
        // first.
        assertEquals(listOf("a", "b"), shows.map { it.name })
    }

    private fun check(body: String?): String {
        if (body == null) TestApp.files.remove("/") else TestApp.files["/"] = body
        var result = "pending"
        // result stays pending until a callback sets it to complete or error.
        SyncManager.checkIptvServerAvailability().subscribe({ result = "complete" }, { result = "error" })
        TestApp.await { result != "pending" }
        return result
    }

    @Test
    fun providerCheckCompletesOnlyOnSmiley() {
        // Only the smiley body completes, while other text and a missing root file both fail.
        assertEquals("complete", check(":-)\n"))
        assertEquals("error", check("welcome"))
        assertEquals("error", check(null))
    }

    @Test
    fun outsidePlayerMissingShowsToast() {
        Config.setUseIntegratedPlayer(false)
        // With checkActivities on, starting an activity that nothing handles throws, and
        // Playback.start must turn that into a toast and false.
        shadowOf(TestApp.app).checkActivities(true)
        val channel = Channel("a", "A").apply { streams.add(ChannelStream("mp2", "http://127.0.0.1/a")) }
        assertFalse(Playback.start(TestApp.app, channel))
        assertEquals(TestApp.app.getString(R.string.toast_playback_failed_no_available_player), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun outsidePlayerChannelWithoutStreamsShowsToast() {
        Config.setUseIntegratedPlayer(false)
        // A channel with no streams gets the invalid-channel message instead.
        assertFalse(Playback.start(TestApp.app, Channel("empty", "Bez streamu")))
        assertEquals(TestApp.app.getString(R.string.toast_playback_failed_invalid_channel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun presenterLoaderKeepsPresenterUntilReset() {
        var created = 0
        var destroyed = 0
        // created counts factory calls, and destroyed counts the loader's teardown callbacks.
        val loader = PresenterLoader(TestApp.app, object : PresenterFactory<FragmentActivityPresenter> {
            override fun create() = object : FragmentActivityPresenter() {
                override fun onDestroyedByLoader() {
                    destroyed++
                }
            }.also { created++ }
        })
        val delivered = ArrayList<FragmentActivityPresenter?>()
        loader.registerListener(0) { _, p -> delivered.add(p) }
        // Stopping and starting again delivers the same presenter, so the presenter outlives a
        // stop.
        loader.startLoading()
        loader.stopLoading()
        loader.startLoading()
        assertSame(delivered[0], delivered[1])
        // reset destroys the presenter exactly once.
        loader.reset()
        assertEquals(1, destroyed)
        // The next start creates a fresh presenter rather than reusing the destroyed one.
        loader.startLoading()
        assertEquals(2, created)
        assertNotSame(delivered[0], delivered[2])
    }

    class Host : FragmentActivity(), BaseDialogFragment.OnDialogActionListener {
        /**
         * Records each action that reaches the activity.
         */
        val actions = ArrayList<String>()
        override fun onDialogAction(action: Int, requestCode: Int, data: Bundle) {
            actions.add("activity")
        }
    }

    class Target : Fragment(), BaseDialogFragment.OnDialogActionListener {
        /**
         * Records the request code of each action that reaches the fragment.
         */
        val actions = ArrayList<Int>()
        override fun onDialogAction(action: Int, requestCode: Int, data: Bundle) {
            actions.add(requestCode)
        }
    }

    @Test
    fun dialogActionsGoToTargetFragmentFirst() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val target = Target()
        host.supportFragmentManager.beginTransaction().add(target, "t").commitNow()
        val toTarget = BaseDialogFragment().withFragment(target, 7)
        toTarget.show(host.supportFragmentManager, null)
        TestApp.await { true }
        // The target with request code 7 gets the action, and the host activity gets none.
        toTarget.sendAction(BaseDialogFragment.ACTION_POSITIVE)
        assertEquals(listOf(7), target.actions)
        assertEquals(emptyList<String>(), host.actions)

        val toHost = BaseDialogFragment()
        toHost.show(host.supportFragmentManager, null)
        TestApp.await { true }
        // Without a target fragment, the action falls back to the hosting activity.
        toHost.sendAction(BaseDialogFragment.ACTION_POSITIVE)
        assertEquals(listOf("activity"), host.actions)
        toHost.dismiss()
        TestApp.await { true }
        // After dismissal the action reaches no one, so the host still has one entry.
        toHost.sendAction(BaseDialogFragment.ACTION_POSITIVE)
        assertEquals(1, host.actions.size)

        val error = runCatching {
            PlayerErrorDialog().show(host.supportFragmentManager, null)
            TestApp.await { true }
        }.exceptionOrNull()
        // A bare PlayerErrorDialog shown on this host must fail with a RuntimeException, which is
        // caught whether it comes from show or from the work run afterwards.
        assertTrue(error.toString(), error is RuntimeException)
    }

    @Test
    fun adapterItemOutOfRangeIsNull() {
        val adapter = SimpleListAdapter<Channel>(TestApp.app, R.layout.item_channel_preview) { _, _ -> }
        adapter.passData(listOf(Channel("a", "A")))
        assertEquals("a", adapter.getItem(0)!!.key)
        // Indexes past the end or below zero give null rather than throwing.
        assertNull(adapter.getItem(1))
        assertNull(adapter.getItem(-1))
    }

    @Test
    fun dividerOffsetsFollowOrientation() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val recycler = RecyclerView(activity)
        activity.setContentView(recycler)
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(FrameLayout(activity)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 2
        }
        // The divider thickness in pixels, which is the offset each later row should get.
        val size = activity.resources.getDimensionPixelSize(R.dimen.md_divider_height)
        val divider = DividerItemDecoration(activity)
        fun offsets(manager: RecyclerView.LayoutManager, position: Int): Rect {
            recycler.layoutManager = manager
            recycler.measure(100, 100)
            recycler.layout(0, 0, 100, 100)
            // Installs the manager, lays the list out in 100x100 and asks the divider for the
            // offsets of the child at position.
            return Rect().also { divider.getItemOffsets(it, recycler.getChildAt(position), recycler, RecyclerView.State()) }
        }
        // The first row gets no offset.
        assertEquals(Rect(), offsets(LinearLayoutManager(activity), 0))
        // Later rows in a vertical list get the thickness above them.
        assertEquals(Rect(0, size, 0, 0), offsets(LinearLayoutManager(activity), 1))
        // In a horizontal list, the thickness goes on their left.
        assertEquals(Rect(size, 0, 0, 0), offsets(LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false), 1))
        val error = runCatching { offsets(StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL), 1) }.exceptionOrNull()
        // A staggered grid makes getItemOffsets throw IllegalStateException.
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun configResetRestoresDefaults() {
        Config.setAllowedMobileNetwork(true)
        Config.setUseIntegratedPlayer(false)
        Config.setDeinterlace(true)
        // reset turns mobile data back to not allowed, the integrated player on and deinterlace
        // off.
        Config.reset()
        assertFalse(Config.hasAllowedMobileNetwork())
        assertTrue(Config.useIntegratedPlayer())
        assertFalse(Config.getDeinterlace())
    }

    @Test
    fun loggingInterceptorLeavesBodyReadable() {
        TestApp.files["/x"] = "body text"
        // Passing the response through the interceptor must still let the caller read the whole
        // body once.
        val client = OkHttpClient.Builder().addInterceptor(LoggingInterceptor).build()
        val response = client.newCall(Request.Builder().url(TestApp.server.url("/x")).build()).execute()
        assertEquals("body text", response.body()!!.string())
    }
}
