/*
 * Contract for presenters: view attach and detach, plus loader lifecycle callbacks.
 */
package net.ralnevo.iptv2.mvp.presenter

import net.ralnevo.iptv2.mvp.MvpView

interface Presenter<V : MvpView> {
    fun attachView(view: V)

    fun detachView()

    fun onCreatedByLoader()

    fun onDestroyedByLoader()
}
