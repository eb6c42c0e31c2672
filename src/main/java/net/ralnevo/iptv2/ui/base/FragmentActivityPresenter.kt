/*
 * Presenter for fragment host activities. It does nothing when a view attaches or detaches.
 */
package net.ralnevo.iptv2.ui.base

import net.ralnevo.iptv2.mvp.presenter.BasePresenter

open class FragmentActivityPresenter() : BasePresenter<FragmentActivityView>()
{
    override fun onViewAttached()
    {
    }

    override fun onViewDetached()
    {
    }

}
