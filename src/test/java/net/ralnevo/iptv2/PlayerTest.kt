/*
 * Tests the integrated player on a 1920x1080 landscape mdpi screen. setUp stores channel ct1 with
 * an mp4 and an mp2 stream, creates a TvPlaybackService and registers its binder so that the
 * player screen's bind reaches it. start then launches PlayerActivity for ct1. Surface callbacks
 * are fired by hand, and the service's player is checked for the stream played, video sizing,
 * release on stop, switch and destroy, and rebinding after a restart.
 */
package net.ralnevo.iptv2

import android.content.ComponentName
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import net.ralnevo.iptv2.data.RealmDbService
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.data.model.ChannelStream
import net.ralnevo.iptv2.player.TvPlaybackService
import net.ralnevo.iptv2.ui.activity.player.PlayerActivity
import net.ralnevo.iptv2.ui.dialog.PlayerErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class PlayerTest {
    private lateinit var service: TvPlaybackService

    @Before
    fun setUp() {
        TestApp.reset()
        val channel = Channel("ct1", "ČT1").apply {
            streams.add(ChannelStream("mp4", "http://127.0.0.1/ct1.mp4"))
            streams.add(ChannelStream("mp2", "http://127.0.0.1/ct1.mp2"))
        }
        var saved = false
        // Waiting for the save puts the channel in Realm before the activity looks it up.
        RealmDbService.saveChannelsAsync(listOf(channel)).subscribe { saved = true }
        TestApp.await { saved }
        // the host's part: Android creates the service that PlayerFragment binds
        service = Robolectric.buildService(TvPlaybackService::class.java).create().get()
        shadowOf(TestApp.app).setComponentNameAndServiceForBindService(
                ComponentName(TestApp.app, TvPlaybackService::class.java), service.onBind(Intent()))
    }

    private fun start(): ActivityController<PlayerActivity> {
        val intent = Intent(TestApp.app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_CHANNEL, "ct1")
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        TestApp.await { true }
        return controller
    }

    @Test
    fun playsTheChannelStreamAndFitsTheVideo() {
        val activity = start().get()
        val surface = activity.findViewById<SurfaceView>(R.id.vVideoSurface)
        // the host's part: the surface comes up
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        TestApp.await { service.mediaPlayer.isPlaying }
        // The mp2 stream is played, even though mp4 is listed first.
        assertEquals("http://127.0.0.1/ct1.mp2", service.mediaPlayer.media!!.uri.toString())
        TestApp.await { activity.findViewById<View>(R.id.vBufferingProgress).visibility == View.INVISIBLE }

        // A sample aspect of 16:15 widens 720 to 768, which with 576 makes a 4:3 picture. Fitted
        // to the 1080-pixel height, that becomes 1440x1080, and both frame and surface get this
        // size.
        service.onNewLayout(null, 720, 576, 720, 576, 16, 15)
        val frame = activity.findViewById<FrameLayout>(R.id.vPlayerFrame).layoutParams
        assertEquals(1440 to 1080, frame.width to frame.height)
        assertEquals(1440 to 1080, surface.layoutParams.width to surface.layoutParams.height)
    }

    @Test
    fun playerStoppedWhileOpeningAndReleasedOnSwitchAndDestroy() {
        service.bindSurface(SurfaceView(TestApp.app))
        service.startPlayback("http://127.0.0.1/a")
        // Stopping straight after starting, while the media is still opening, must leave the
        // player not playing.
        service.stopPlayback()
        TestApp.await { true }
        assertFalse(service.mediaPlayer.isPlaying)
        val old = service.mediaPlayer
        service.startPlayback("http://127.0.0.1/b")
        // Starting another URL releases the old player and plays on a new one.
        assertTrue(old.isReleased)
        service.onDestroy()
        // Destroy releases both the player and LibVLC.
        assertTrue(service.mediaPlayer.isReleased && service.libVLC.isReleased)
    }

    @Test
    fun restartedPlayerWaitsForTheNewService() {
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(TestApp.app).setUnbindServiceCallsOnServiceDisconnected(false)
        val controller = start()
        val surface = controller.get().findViewById<SurfaceView>(R.id.vVideoSurface)
        val callbacks = shadowOf(surface).fakeSurfaceHolder.callbacks
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        TestApp.await { service.mediaPlayer.isPlaying }
        // Pausing and stopping unbinds the player screen from the service.
        controller.pause().stop()
        // the host's part: the surface goes, the unbound service is destroyed, a new one is bound
        callbacks.forEach { it.surfaceDestroyed(surface.holder) }
        service.onDestroy()
        // Held so the test can show later that the destroyed service got no new player.
        val stale = service.mediaPlayer
        val next = Robolectric.buildService(TvPlaybackService::class.java).create().get()
        shadowOf(TestApp.app).setComponentNameAndServiceForBindService(
                ComponentName(TestApp.app, TvPlaybackService::class.java), next.onBind(Intent()))
        controller.restart().resume()
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        // After the restart, playback must start on the new service once the surface is back.
        TestApp.await { next.mediaPlayer.isPlaying }
        // The old service still holds the same player, so nothing restarted it after destroy.
        assertSame(stale, service.mediaPlayer)
    }

    @Test
    fun recreatedPlayerKeepsItsFragment() {
        val controller = start()
        fun content() = controller.get().supportFragmentManager.findFragmentById(R.id.vFragmentFrame)!!
        // requireArguments throws when there are no arguments, so the fragment must start with a
        // bundle.
        content().requireArguments().putString("state", "kept")
        controller.recreate()
        TestApp.await { true }
        assertEquals("kept", content().requireArguments().getString("state"))
    }

    @Test
    fun failedProviderCheckShowsErrorAndOkCloses() {
        // Without the root file, the provider check fails.
        TestApp.files.remove("/")
        val activity = start().get()
        var dialog: DialogFragment? = null
        TestApp.await {
            // The dialog may sit in a child or a parent fragment manager, so both are searched
            // under each of the activity's fragments.
            dialog = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it.parentFragmentManager.fragments }
                    .filterIsInstance<PlayerErrorDialog>().firstOrNull()
            dialog != null
        }
        (dialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.await { activity.isFinishing }
    }

    @Test
    fun noChannelExtraToastsAndFinishes() {
        // Built with no intent, so EXTRA_CHANNEL is missing.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(TestApp.app.getString(R.string.player_unknown_channel), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
