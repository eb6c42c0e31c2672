// Stand-in for LibVLC's video output (the native engine can't run here): it draws nothing.
package org.videolan.libvlc

import android.view.SurfaceView

interface IVLCVout {

    interface Callback {
        fun onNewLayout(vlcVout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
        fun onSurfacesCreated(vlcVout: IVLCVout?)
        fun onSurfacesDestroyed(vlcVout: IVLCVout?)
        fun onHardwareAccelerationError(vlcVout: IVLCVout?)
    }

    fun setVideoView(videoView: SurfaceView)
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)
    fun attachViews()
    fun detachViews()
    fun setWindowSize(width: Int, height: Int)
}
