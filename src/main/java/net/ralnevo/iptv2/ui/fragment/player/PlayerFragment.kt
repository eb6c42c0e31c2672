/*
 * Hosts the video SurfaceView and forwards its lifecycle to PlayerPresenter. onStart binds
 * TvPlaybackService and onStop unbinds it. The binder, or null, reaches the presenter through
 * setServiceBound, so the presenter holds a service only between connection and onStop. The
 * PlayerMvpView methods expose the buffering spinner, an error dialog, activity finish, and
 * updateVideoSize. updateVideoSize fits the video inside the window while keeping its display
 * aspect ratio. Closing the error dialog comes back through onDialogAction under ERROR_DIALOG.
 */
package net.ralnevo.iptv2.ui.fragment.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.SimplePresenterFactory
import net.ralnevo.iptv2.player.TvPlaybackService
import net.ralnevo.iptv2.ui.activity.player.PlayerActivity
import net.ralnevo.iptv2.ui.base.BaseDialogFragment
import net.ralnevo.iptv2.ui.base.BaseFragment
import net.ralnevo.iptv2.ui.dialog.PlayerErrorDialog
import timber.log.Timber

class PlayerFragment : BaseFragment<PlayerPresenter, PlayerMvpView>(), SurfaceHolder.Callback, PlayerMvpView, BaseDialogFragment.OnDialogActionListener {


    override fun onViewReady(savedInstanceState: Bundle?) {
        requireView().findViewById<SurfaceView>(R.id.vVideoSurface).holder.addCallback(this)

        // Even an empty listener makes the surface clickable, so taps on it are consumed here.
        requireView().findViewById<SurfaceView>(R.id.vVideoSurface).setOnClickListener {
        }
    }

    override fun getSurfaceView(): SurfaceView {
        return requireView().findViewById<SurfaceView>(R.id.vVideoSurface)
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later,
        // asynchronously, in mServiceConnection.
        activity?.bindService(Intent(activity, TvPlaybackService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        try {
            // Unbinding a connection that never bound throws. The catch lets onStop still clear
            // the presenter's service below.
            context!!.unbindService(mServiceConnection)
        } catch (e: Exception) {
            // ignore
        }
        // The unbound service is not used again; onStart binds anew.
        presenter?.setServiceBound(null)

    }

    override fun getChannelKey(): String {
        // Returns an empty string when there are no arguments or the channel extra is missing.
        return arguments?.getString(PlayerActivity.EXTRA_CHANNEL) ?: ""
    }

    override fun setBufferingProgressVisible(visible: Boolean) {
        requireView().findViewById<MaterialProgressBar>(R.id.vBufferingProgress)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun updateVideoSize(videoWidth: Int, videoHeight: Int, videoVisibleWidth: Int, videoVisibleHeight: Int, sarNum: Int, sarDen: Int) {

        val activity = activity ?: return
        val screenWidth = activity.window.decorView.width
        val screenHeight = activity.window.decorView.height

        // The presenter gets the raw window size before the swap and the sanity check, even if the
        // size later proves unusable.
        presenter?.updateWindowSize(screenWidth, screenHeight)

        var displayWidth = screenWidth.toDouble()
        var displayHeight = screenHeight.toDouble()
        val isPortraitVideo = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Swaps when the window's shape disagrees with the configured orientation. For example, a
        // 1080x1920 decor view under a landscape configuration is treated as 1920x1080.
        if (screenWidth < screenHeight && !isPortraitVideo || screenWidth > screenHeight && isPortraitVideo) {
            displayWidth = screenHeight.toDouble()
            displayHeight = screenWidth.toDouble()
        }

        // sanity check
        if (displayWidth * displayHeight == 0.0 || videoWidth * videoHeight == 0) {
            Timber.e("Invalid surface size")
            return
        }

        val aspectRatio: Double
        // Equal sarNum and sarDen means square pixels. Otherwise the width is scaled by
        // sarNum/sarDen. For example, 720x576 with 16/15 gives 768/576 = 1.333.
        if (sarNum == sarDen) {
            aspectRatio = videoVisibleWidth.toDouble() / videoVisibleHeight.toDouble()
        } else {
            aspectRatio = videoVisibleWidth.toDouble() * sarNum.toDouble() / sarDen.toDouble() / videoVisibleHeight.toDouble()
        }

        var fittedWidth = displayWidth
        var fittedHeight = displayHeight
        val displayAspectRatio = displayWidth / displayHeight

        // Limits whichever side overflows. For example, a 1920x1080 window (1.778) with 1.333
        // video keeps height 1080 and sets width to 1080 * 1.333 = 1440.
        if (displayAspectRatio < aspectRatio) {
            fittedHeight = fittedWidth / aspectRatio
        } else {
            fittedWidth = fittedHeight * aspectRatio
        }


        val layoutParams = requireView().findViewById<SurfaceView>(R.id.vVideoSurface).layoutParams
        // The surface is enlarged by full/visible size so the visible region fills the fitted
        // area. For example, 1088 coded rows with 1080 visible give a height of ceil(1080 * 1088 /
        // 1080) = 1088. ceil avoids a short surface.
        layoutParams.width = Math.ceil(fittedWidth * videoWidth / videoVisibleWidth).toInt()
        layoutParams.height = Math.ceil(fittedHeight * videoHeight / videoVisibleHeight).toInt()
        requireView().findViewById<SurfaceView>(R.id.vVideoSurface).layoutParams = layoutParams


        val playerFrameLayoutParams = requireView().findViewById<FrameLayout>(R.id.vPlayerFrame).layoutParams
        // The frame takes the fitted size, rounded down so it never exceeds the fitted area.
        playerFrameLayoutParams.width = Math.floor(fittedWidth).toInt()
        playerFrameLayoutParams.height = Math.floor(fittedHeight).toInt()
        requireView().findViewById<FrameLayout>(R.id.vPlayerFrame).layoutParams = playerFrameLayoutParams

        requireView().findViewById<SurfaceView>(R.id.vVideoSurface).invalidate()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_player
    }


    override fun getPresenterFactory(): PresenterFactory<PlayerPresenter> {
        return SimplePresenterFactory(PlayerPresenter::class.java)

    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        Timber.v("surfaceCreated")
        presenter?.onSurfaceCreated()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        Timber.v("surfaceDestroyed")
        presenter?.onSurfaceDestroyed()
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        Timber.v("surfaceChanged")
        presenter?.onSurfaceChanged()
    }

    override fun showErrorDialog(@StringRes messageId: Int) {

        // Without a fragment manager no dialog is shown. Any exception while showing it is logged
        // and the dialog is skipped.
        fragmentManager?.let { fm ->
            try {
                PlayerErrorDialog.withMessage(messageId).withFragment(this, ERROR_DIALOG).show(fm, null)

            } catch (e: Exception) {
                Timber.e(e, "Cant show error dialog!")
            }
        }
    }

    override fun onDialogAction(action: Int, requestCode: Int, data: Bundle) {

        // Action and data are ignored, so any action from the error dialog counts as closing it.
        if (requestCode == ERROR_DIALOG) {
            presenter?.onErrorDialogClosed()
        }
    }

    override fun finishActivity() {
        activity?.finish()
    }

    companion object {
        const val ERROR_DIALOG = 1500
    }

    /**
     * This is initialized at construction even though it is declared last, so it exists before the
     * first onStart uses it.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            presenter?.setServiceBound(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Called when the service's connection drops unexpectedly; the presenter has no
            // service until it reconnects.
            presenter?.setServiceBound(null)
        }
    }
}
