/*
 * Holds the attached view and calls subclass hooks: onViewAttached runs after the view is set and
 * onViewDetached before it is cleared, so both hooks can still reach mvpView.
 */
package net.ralnevo.iptv2.mvp.presenter

import net.ralnevo.iptv2.mvp.MvpView

abstract class BasePresenter<V : MvpView> : Presenter<V> {

    var mvpView: V? = null

    override fun attachView(view: V) {
        mvpView = view
        onViewAttached()
    }

    override fun detachView() {
        onViewDetached()
        mvpView = null
    }

    override fun onCreatedByLoader() {
    }

    override fun onDestroyedByLoader() {
    }

    abstract fun onViewAttached()

    abstract fun onViewDetached()

    val isViewAttached: Boolean
        get() = mvpView != null
}
