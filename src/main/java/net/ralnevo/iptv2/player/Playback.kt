/*
 * Decides how a channel is played. On a mobile connection the user has not yet accepted, it shows
 * a confirmation dialog. Otherwise it opens the in-app player screen when Config both allows and
 * selects it, or it hands the stream URL to any external app that handles video. The dialog's
 * continue button stores the acceptance and reruns start, so the second pass skips the mobile
 * check.
 */
package net.ralnevo.iptv2.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.ui.activity.player.PlayerActivity
import net.ralnevo.iptv2.util.isUsingMobileNetwork
import net.ralnevo.iptv2.util.openActivity
import net.ralnevo.iptv2.util.openNetworkSettings

object Playback {
    /**
     * Returns true only when an external player activity was launched; the dialog and in-app
     * player paths both return false.
     */
    fun start(context: Context, channel: Channel): Boolean {
        if (context.isUsingMobileNetwork() && !Config.hasAllowedMobileNetwork()) {
            context.showMobileDataDialog(channel)
        } else if (Config.isIntegratedPlayerAllowed && Config.useIntegratedPlayer()) {
            context.openActivity<PlayerActivity>(PlayerActivity.EXTRA_CHANNEL to channel.key)
        } else {
            var started = false

            // A null stream for the configured quality shows the invalid-channel toast instead of
            // launching anything.
            val stream = channel.getStreamForQuality(Config.quality)?.streamUrl
            when {
                stream != null -> try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(stream), "video/*")
                    context.startActivity(intent)

                    started = true
                } catch (e: Exception) {
                    // Any exception from startActivity, such as no installed app handling the
                    // video type, is reported with a toast and leaves started false.
                    Toast.makeText(context, R.string.toast_playback_failed_no_available_player, Toast.LENGTH_SHORT).show()
                }
                else -> Toast.makeText(context, R.string.toast_playback_failed_invalid_channel, Toast.LENGTH_SHORT).show()
            }

            return started
        }

        return false
    }

    private fun Context.showMobileDataDialog(channel: Channel) {
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(R.string.dialog_title_using_mobile_data)
            .content(R.string.dialog_desc_using_mobile_data)
            .positiveText(R.string.dialog_button_continue)
            .negativeText(R.string.dialog_button_network_settings)
            .onPositive { materialDialog, _ ->
                materialDialog.dismiss()
                Config.setAllowedMobileNetwork(true)
                // The result of this second start call is ignored.
                Playback.start(this, channel)
            }
            .onNegative { materialDialog, _ ->
                materialDialog.dismiss()
                this.openNetworkSettings()
            }.show()
    }
}
