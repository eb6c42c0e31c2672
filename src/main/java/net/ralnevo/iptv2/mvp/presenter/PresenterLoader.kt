/*
 * Caches one presenter per loader: starting delivers the cached one or builds it through the
 * factory and calls onCreatedByLoader; reset calls onDestroyedByLoader and drops it, so the next
 * start builds a new one.
 */
package net.ralnevo.iptv2.mvp.presenter

import android.content.Context
import androidx.loader.content.Loader

class PresenterLoader<T : Presenter<*>>(
    context: Context,
    val mFactory: PresenterFactory<out T>
) : Loader<T>(context) {
    private var presenter: T? = null

    override fun onStartLoading() {
        if (presenter != null) {
            deliverResult(presenter)
        } else {
            forceLoad()
        }
    }

    override fun onForceLoad() {
        presenter = mFactory.create()
        presenter?.onCreatedByLoader()

        deliverResult(presenter)
    }

    override fun onReset() {
        presenter?.onDestroyedByLoader()
        presenter = null
    }
}
