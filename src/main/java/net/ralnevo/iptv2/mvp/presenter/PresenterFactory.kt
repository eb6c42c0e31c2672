package net.ralnevo.iptv2.mvp.presenter

/**
 * PresenterLoader calls this on every force load, replacing the held presenter.
 */
interface PresenterFactory<P : Presenter<*>> {
    /**
     * Creates a new presenter instance.
     *
     * @return The new presenter instance.
     */
    fun create(): P
}
