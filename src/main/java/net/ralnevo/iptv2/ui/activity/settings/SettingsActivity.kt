/*
 * Hosts SettingsFragment in the shared fragment container activity, with the plain
 * FragmentActivityPresenter as its presenter. The base adds the fragment only on a fresh start, so
 * a recreated activity keeps its restored settings screen.
 */
package net.ralnevo.iptv2.ui.activity.settings

import androidx.fragment.app.Fragment

import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.SimplePresenterFactory
import net.ralnevo.iptv2.ui.base.BaseFragmentActivity
import net.ralnevo.iptv2.ui.base.FragmentActivityPresenter
import net.ralnevo.iptv2.ui.base.FragmentActivityView
import net.ralnevo.iptv2.ui.fragment.settings.SettingsFragment

class SettingsActivity : BaseFragmentActivity<FragmentActivityPresenter, FragmentActivityView>()
{


    override val presenterFactory: PresenterFactory<FragmentActivityPresenter>
        get() = SimplePresenterFactory(FragmentActivityPresenter::class.java)

    override val defaultFragment: Fragment
        get() = SettingsFragment()

}
