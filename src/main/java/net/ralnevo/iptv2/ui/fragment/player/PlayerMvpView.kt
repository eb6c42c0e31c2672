package net.ralnevo.iptv2.ui.fragment.player

import android.view.SurfaceView
import androidx.annotation.StringRes
import net.ralnevo.iptv2.mvp.MvpView

interface PlayerMvpView: MvpView {
    fun getChannelKey(): String
    fun setBufferingProgressVisible(visible: Boolean)

    fun getSurfaceView(): SurfaceView
    /**
     * sarNum and sarDen give the sample aspect ratio; equal values mean square pixels.
     */
    fun updateVideoSize(videoWidth: Int, videoHeight: Int, videoVisibleWidth: Int, videoVisibleHeight: Int, sarNum: Int, sarDen: Int)
    fun showErrorDialog(@StringRes messageId: Int)
    fun finishActivity()
}
