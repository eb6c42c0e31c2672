/*
 * Builds presenters by reflection, so P needs a public no-argument constructor.
 */
package net.ralnevo.iptv2.mvp.presenter

class SimplePresenterFactory<P : Presenter<*>>(private val clazz: Class<P>) : PresenterFactory<P> {

    override fun create(): P {
        return clazz.newInstance()
    }
}
