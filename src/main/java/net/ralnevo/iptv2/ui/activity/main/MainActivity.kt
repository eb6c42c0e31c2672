/*
 * Makes the channel list the first screen of the shared fragment host activity and adds an options
 * menu whose settings entry opens SettingsActivity. The base classes build the presenter through
 * this factory inside a loader, and they place defaultFragment only on a fresh start.
 */
package net.ralnevo.iptv2.ui.activity.main

import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.SimplePresenterFactory
import net.ralnevo.iptv2.ui.activity.settings.SettingsActivity
import net.ralnevo.iptv2.ui.base.BaseFragmentActivity
import net.ralnevo.iptv2.ui.base.FragmentActivityPresenter
import net.ralnevo.iptv2.ui.base.FragmentActivityView
import net.ralnevo.iptv2.ui.fragment.channels.ChannelListFragment

class MainActivity : BaseFragmentActivity<FragmentActivityPresenter, FragmentActivityView>()
{
    /**
     * Returns a new fragment on each read. The base reads it only when there is no saved state.
     */
    override val defaultFragment: Fragment
        get() = ChannelListFragment()

    override val presenterFactory: PresenterFactory<FragmentActivityPresenter>
        get() = SimplePresenterFactory(FragmentActivityPresenter::class.java)


    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {

        when(item.itemId)
        {
            // Returns true after starting settings, so the default handling never sees this item.
            R.id.action_settings ->
            {
                openActivity(SettingsActivity::class.java)
                return true
            }
        }
        // Any other item, including home, falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

}
