/*
 * Wraps the app's default SharedPreferences in typed getters and setters keyed by the CONF_
 * constants. Several properties return fixed values and never read preferences. Setters use
 * apply(), so the disk write happens in the background but later reads see the new value at once.
 * The preferences are fetched through App.get() when the object is first touched, so it must not
 * be used before App.onCreate has set the instance.
 */
package net.ralnevo.iptv2.data

import android.preference.PreferenceManager
import net.ralnevo.iptv2.core.App

/**
 * Static configuration class
 * Controlled by SharedPreferences
 */
object Config {

    val CONF_QUALITY = "stream_quality"
    val CONF_ALLOWED_MOBILE_NETWORK = "allowed_mobile_network"
    val CONF_USE_INTEGRATED_PLAYER = "use_integrated_player"
    val CONF_FAVORITES_ENABLED = "favorites_enabled"
    val CONF_CHANNELS_UPDATE_MILLIS = "channels_update_millis"
    val CONF_DEINTERLACE_BOOL = "deinterlace_bool"
    val CONF_DEINTERLACE_BOOL_DEFAULT = false

    private val mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.get())

    val quality: String
        get() = "mp2"

    val startNoticeText: String
        get() = ""

    val isStartNoticeShown: Boolean
        get() = false

    val isIntegratedPlayerAllowed: Boolean
        get() = true

    val disabledChannels: List<String>
        get() = emptyList()

    fun setQuality(streamQuality: String) {
        mSharedPrefs.edit().putString(CONF_QUALITY, streamQuality).apply()
    }

    val defaultStreamQuality: String
        get() = "0"

    fun hasAllowedMobileNetwork(): Boolean {
        return mSharedPrefs.getBoolean(CONF_ALLOWED_MOBILE_NETWORK, false)
    }

    fun setAllowedMobileNetwork(allowed: Boolean) {
        mSharedPrefs.edit().putBoolean(CONF_ALLOWED_MOBILE_NETWORK, allowed).apply()
    }


    fun useIntegratedPlayer(): Boolean {
        // Defaults to true when the key was never written, unlike the mobile network flag, which
        // defaults to false.
        return mSharedPrefs.getBoolean(CONF_USE_INTEGRATED_PLAYER, true)
    }

    fun setUseIntegratedPlayer(use: Boolean) {
        mSharedPrefs.edit().putBoolean(CONF_USE_INTEGRATED_PLAYER, use).apply()
    }

    fun getDeinterlace(): Boolean {
        return mSharedPrefs.getBoolean(CONF_DEINTERLACE_BOOL, CONF_DEINTERLACE_BOOL_DEFAULT)
    }

    fun setDeinterlace(deinterlace: Boolean) {
        mSharedPrefs.edit().putBoolean(CONF_DEINTERLACE_BOOL, deinterlace).apply()
    }

    fun notifyChannelsUpdated() {
        // Stores wall-clock millis that DataService subtracts from the current time to decide
        // whether the channel list is stale.
        mSharedPrefs.edit().putLong(CONF_CHANNELS_UPDATE_MILLIS, System.currentTimeMillis()).apply()
    }

    fun channelsUpdateMillis(): Long {
        // Returns 0 if no update was ever recorded, so the elapsed time is the whole current epoch
        // time and a refresh is due.
        return mSharedPrefs.getLong(CONF_CHANNELS_UPDATE_MILLIS, 0)
    }

    fun reset() {
        // Also wipes the channel update timestamp, so the next staleness check treats channels as
        // outdated.
        mSharedPrefs.edit().clear().apply()
    }
}
