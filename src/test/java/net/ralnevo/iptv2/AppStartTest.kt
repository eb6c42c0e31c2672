/*
 * Launches the main activity with a served playlist of three channels and checks that the list
 * ends up with one row per channel, named in playlist order.
 */
package net.ralnevo.iptv2

import androidx.recyclerview.widget.RecyclerView
import net.ralnevo.iptv2.ui.activity.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun launchFetchesPlaylistAndShowsARowPerChannel() {
        TestApp.files["/playlist_alpha.json"] = TestApp.channelJson("ct1", "ct2", "nova")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.vListRecycler)
        // Both counts must reach 3 because the names are read from laid-out child views, which can
        // lag behind the adapter.
        TestApp.await { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        assertEquals(listOf("Name ct1", "Name ct2", "Name nova"), (0 until 3).map {
            list.getChildAt(it).findViewById<android.widget.TextView>(R.id.vName).text.toString()
        })
        controller.destroy()
    }
}
