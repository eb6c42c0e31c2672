/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action.
 * The version entry shows the app version, while the other entries open a mail app chooser, a
 * support web page or the open source licence dialog. Two switches mirror values in Config. The
 * deinterlace switch is enabled only while the integrated player switch is on. Change listeners
 * write Boolean values to Config and return true to accept the change, and any other value type is
 * refused so the switch keeps its old state.
 */
package net.ralnevo.iptv2.ui.fragment.settings

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import de.psdev.licensesdialog.LicensesDialog
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20
import de.psdev.licensesdialog.model.Notice
import de.psdev.licensesdialog.model.Notices
import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.model.ChannelStream
import net.ralnevo.iptv2.util.getAppVersion

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)

        // Each key looked up with a non-null assertion must exist in the settings XML, or creating
        // the screen throws.
        val appVersionPref = findPreference(PREF_APP_VERSION)!!
        // Requires the fragment to be attached, since activity is asserted non-null.
        appVersionPref.summary = activity!!.getAppVersion()

        val bugReportPref = findPreference(PREF_SEND_BUG_REPORT)!!
        setVectorIcon(bugReportPref, R.drawable.ic_bug, null)
        bugReportPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { sendBug() }

        // Clicking this entry opens the forum page through openSupportForum.
        val supportGroup = findPreference(PREF_SUPPORT_GGROUP)!!
        setVectorIcon(supportGroup, R.drawable.ic_google_circles_communities, Color.parseColor("#4285f4"))
        supportGroup.onPreferenceClickListener = Preference.OnPreferenceClickListener { openSupportForum() }

        // The casts fail at creation if either key is missing or is not a switch in the XML.
        val deinterlacePref = findPreference(Config.CONF_DEINTERLACE_BOOL) as SwitchPreferenceCompat
        val useIntegratedPlayerPref = findPreference(Config.CONF_USE_INTEGRATED_PLAYER) as SwitchPreferenceCompat
        useIntegratedPlayerPref.isChecked = Config.useIntegratedPlayer()
        // The switch may be hidden, but its checked state and listener are still set up, so
        // deinterlace enabling still follows it.
        useIntegratedPlayerPref.isVisible = Config.isIntegratedPlayerAllowed
        // Runs before the new value is stored, so the result of updateUseIntegratedPlayer decides
        // whether the switch accepts the change.
        useIntegratedPlayerPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            if (newValue is Boolean) {
                // Example: turning the integrated player off greys out deinterlace, but its
                // checked state and its Config value stay unchanged.
                deinterlacePref.isEnabled = newValue
            }
            updateUseIntegratedPlayer(newValue)
        }

        deinterlacePref.isChecked = Config.getDeinterlace()
        // The initial enabled state follows the switch, which was just loaded from Config.
        deinterlacePref.isEnabled = useIntegratedPlayerPref.isChecked
        deinterlacePref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateDeinterlace(newValue)
        }

        val licencePref = findPreference(PREF_OPEN_SOURCE_LICENCE)!!
        licencePref.onPreferenceClickListener = Preference.OnPreferenceClickListener { showOpenSourceLicenses() }
    }

    /**
     * Returns false for a non-Boolean value, which makes the preference reject the change.
     */
    private fun updateUseIntegratedPlayer(newValue: Any?): Boolean {
        if (newValue is Boolean) {
            Config.setUseIntegratedPlayer(newValue)
            return true
        }
        return false
    }

    private fun updateDeinterlace(newValue: Any?): Boolean {
        if (newValue is Boolean) {
            Config.setDeinterlace(newValue)
            return true
        }
        return false
    }

    private fun updateStreamQuality(newValue: Any?): Boolean {
        val choice = Integer.parseInt(newValue as String)

        when (choice) {
            0 -> Config.setQuality(ChannelStream.STREAM_LOW_QUALITY)
            1 -> Config.setQuality(ChannelStream.STREAM_HIGH_QUALITY)
        }

        return true
    }

    private fun getQualityIndex(config: Config): Int {
        val quality = config.quality
        if (quality == ChannelStream.STREAM_LOW_QUALITY) {
            return 0
        } else if (quality == ChannelStream.STREAM_HIGH_QUALITY) {
            return 1
        }
        return 0
    }

    private fun openSupportGroupLink(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://groups.google.com/forum/#!forum/example-support")
        startActivity(intent)
        return true
    }

    /**
     * Returns true so the click counts as handled.
     */
    private fun openSupportForum(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://forum.provider.example/viewtopic.php?f=46&t=11356")
        startActivity(intent)
        return true
    }

    private fun sendBug(): Boolean {
        val subject = "Problém v aplikaci Example IPTV (Android)"
        val text = ""

        // Subject and body are encoded so spaces and accented characters become valid escapes in
        // the mailto URI.
        val uri = Uri.parse(
                "mailto:helpdesk@provider.example" +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(text))

        // ACTION_SENDTO with a mailto URI only matches apps that handle that scheme, and the
        // chooser lets the user pick one.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = uri
        startActivity(Intent.createChooser(intent, "Nahlásit problém"))
        return true
    }

    /**
     * Each listed library is shown under the Apache 2.0 licence.
     */
    private fun showOpenSourceLicenses(): Boolean {
        val notices = Notices()
        notices.addNotice(Notice("Android Support libraries", "http://developer.android.com/tools/support-library/index.html", "The Android Open Source Project", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Butter Knife", "http://jakewharton.github.io/butterknife/", "Jake Wharton", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Retrofit", "http://square.github.io/retrofit/", "Square, Inc.", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Picasso", "http://square.github.io/picasso/", "Square, Inc.", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Joda Time", "http://www.joda.org/joda-time/license.html", "", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("SmoothProgressBar", "https://github.com/castorflex/SmoothProgressBar", "Antoine Merle", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("ActiveAndroid", "https://github.com/pardom/ActiveAndroid", "Michael Pardo", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("StyledDialogs for Android", "https://github.com/avast/android-styled-dialogs", "Inmite s.r.o. (www.inmite.eu)", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "Philip Schiffer", ApacheSoftwareLicense20()))

        // The dialog is built with the hosting activity as its context.
        LicensesDialog.Builder(activity).setNotices(notices).build().show()
        return true
    }

    /**
     * The tint is applied only when a colour is given and the drawable loaded, and a null drawable
     * clears the icon.
     */
    private fun setVectorIcon(preference: Preference, @DrawableRes drawableId: Int, tintColor: Int?) {
        val icon = VectorDrawableCompat.create(resources, drawableId, activity!!.theme)
        if (tintColor != null && icon != null) {
            icon.setTint(tintColor)
        }
        preference.icon = icon
    }

    companion object {

        /**
         * These keys must match the keys used in the settings XML.
         */
        val PREF_OPEN_SOURCE_LICENCE = "open_source_licence"
        val PREF_SUPPORT_GGROUP = "support_ggroup"
        val PREF_SEND_BUG_REPORT = "send_bug_report"
        val PREF_APP_VERSION = "app_version"
    }

}
