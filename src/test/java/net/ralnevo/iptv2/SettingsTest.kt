/*
 * Drives the settings screen end to end under Robolectric. It opens the screen from the main menu
 * and builds a SettingsActivity from the Intent that the menu started. It then waits for the
 * SettingsFragment, clicks preferences, and checks Config and the Intent or dialog each click
 * produces. nextStartedActivity hands out started Intents one at a time, so each click's Intent
 * must be read before the next click.
 */
package net.ralnevo.iptv2

import android.content.Intent
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.ui.activity.main.MainActivity
import net.ralnevo.iptv2.ui.activity.settings.SettingsActivity
import net.ralnevo.iptv2.ui.fragment.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Each test needs default settings: the first assertions expect the integrated-player switch
     * checked and deinterlace enabled.
     */
    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun openedFromMenuSwitchesStoreAndLinksStart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(main.get()).clickMenuItem(R.id.action_settings)
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component!!.className)
        // The main activity is destroyed before the settings one is built from the captured
        // Intent, so only one activity is live.
        main.destroy()

        val activity = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        // The fragment may appear only after queued main-Looper work runs, so the test idles until
        // it is found.
        TestApp.await { activity.supportFragmentManager.findFragmentById(R.id.vContent) != null }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.vContent) as SettingsFragment
        fun pref(key: String) = fragment.findPreference(key) as Preference
        val integrated = pref(Config.CONF_USE_INTEGRATED_PLAYER) as SwitchPreferenceCompat
        val deinterlace = pref(Config.CONF_DEINTERLACE_BOOL) as SwitchPreferenceCompat
        assertTrue(integrated.isChecked && deinterlace.isEnabled)

        // Deinterlace depends on the integrated player: switching the player off disables
        // deinterlace, and switching it on enables it again.
        integrated.performClick()
        assertFalse(Config.useIntegratedPlayer())
        assertFalse(deinterlace.isEnabled)
        integrated.performClick()
        assertTrue(Config.useIntegratedPlayer() && deinterlace.isEnabled)
        // Deinterlace starts off, so one click stores true.
        deinterlace.performClick()
        assertTrue(Config.getDeinterlace())

        pref(SettingsFragment.PREF_SEND_BUG_REPORT).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        pref(SettingsFragment.PREF_SUPPORT_GGROUP).performClick()
        val forum = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, forum.action)
        assertEquals("https", forum.data!!.scheme)

        pref(SettingsFragment.PREF_OPEN_SOURCE_LICENCE).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
