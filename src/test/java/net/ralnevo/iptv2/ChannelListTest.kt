/*
 * Tests the main activity's channel list with two channels: a, whose guide has a show running now
 * and one next, and b, whose guide is empty. setUp waits until both rows are laid out, b's guide
 * has been requested and row 0 shows its current show, so each test starts from a settled list.
 */
package net.ralnevo.iptv2

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.ui.activity.main.MainActivity
import net.ralnevo.iptv2.ui.activity.player.PlayerActivity
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.files["/playlist_alpha.json"] = TestApp.channelJson("a", "b")
        // Offsets are seconds from now. Now runs from 30 minutes ago to 30 minutes ahead, and Next
        // runs from then to 90 minutes ahead.
        TestApp.files["/a.json"] = TestApp.epgJson(Triple("Now", -1800, 1800), Triple("Next", 1800, 5400))
        TestApp.files["/b.json"] = "[]"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        list = controller.get().findViewById(R.id.vListRecycler)
        TestApp.await { list.childCount == 2 && "/b.json" in TestApp.requests }
        // This is a separate wait because a's guide can reach row 0 after the rows are drawn.
        TestApp.await { text(0, R.id.vCurrentShow) == "Now" }
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    private fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun rowsShowCurrentShowWithProgressAndNextShow() {
        val progress = list.getChildAt(0).findViewById<ProgressBar>(R.id.vCurrentShowProgress).progress
        // Now is halfway through its hour, so progress should be 50. The range allows for rounding
        // and for the time passed since setUp.
        assertTrue("progress $progress", progress in 49..51)
        // Rebuilds Next's start from whole seconds as now + 1800, in the row's HH:mm form.
        val next = DateTime((System.currentTimeMillis() / 1000 + 1800) * 1000).toString("HH:mm")
        assertEquals("$next - Next", text(0, R.id.vNextShow))
        assertEquals(TestApp.app.getString(R.string.no_epg_data), text(1, R.id.vCurrentShow))
        assertEquals("", text(1, R.id.vNextShow))
    }

    private fun tapRow(row: Int): Intent? {
        val child = list.getChildAt(row)
        // A press and a release 10 ms apart, at one point 5 px inside the row's corner, make a tap
        // on that row.
        val x = child.left + 5f
        val y = child.top + 5f
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        TestApp.await { true }
        // This is null when the tap started nothing, for example when a dialog asks first.
        return shadowOf(controller.get()).nextStartedActivity
    }

    @Test
    fun pressLeavingTheRowsIsNoTap() {
        val x = list.getChildAt(0).left + 5f
        val below = list.getChildAt(1).bottom + 5f
        assertNull(list.findChildViewUnder(x, below))
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, list.getChildAt(0).top + 5f, 0))
        // The press starts on row 0 but ends below every row, so no activity may start.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, below, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun recreatedActivityKeepsItsFragment() {
        fun content() = controller.get().supportFragmentManager.findFragmentById(R.id.vContent)!!
        content().arguments = Bundle().apply { putString("state", "kept") }
        controller.recreate()
        TestApp.await { true }
        assertEquals("kept", content().arguments?.getString("state"))
    }

    @Test
    fun tapOnMobileAsksThenPlaysInIntegratedOrOutsidePlayer() {
        // On mobile data the tap opens a dialog first, so no activity starts yet.
        TestApp.network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(null, tapRow(0))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(TestApp.app.getString(R.string.dialog_title_using_mobile_data), dialog.titleView.text.toString())
        // Accepting stores the permission in Config and then starts PlayerActivity for channel a.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(Config.hasAllowedMobileNetwork())
        val player = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("a", player.getStringExtra(PlayerActivity.EXTRA_CHANNEL))

        // Mobile data is now allowed, so with the outside player the tap starts a VIEW intent at
        // once.
        Config.setUseIntegratedPlayer(false)
        val view = tapRow(1)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
        // The URL ends in Config.quality, so the outside player gets the stream for the configured
        // quality.
        assertEquals("http://127.0.0.1/b.${Config.quality}", view.dataString)
    }
}
