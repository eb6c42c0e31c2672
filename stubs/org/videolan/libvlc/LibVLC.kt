// Stand-in for LibVLC, a native video engine for Android devices that can't run here: it keeps the
// options it is given and decodes nothing.
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, val options: ArrayList<String>) {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
