package net.ralnevo.iptv2.ui.base

import android.os.Bundle

import androidx.fragment.app.Fragment

import net.ralnevo.iptv2.R

/**
 * If your app does not make use of views inside the actual activity
 * use this class, as your subclasses do not have to build any layout
 * or presenter. Subclasses can be implemented via less code for simple
 * Fragments/the subclasses specify the to be used Fragment via [defaultFragment]
 *
 */
abstract class BaseFragmentActivity<P : FragmentActivityPresenter, V : FragmentActivityView>
    : BaseActivity<P, V>(), FragmentActivityView
{

    override val layoutId: Int
        get() = R.layout.activity_fragment

    override fun onViewReady(savedInstanceState: Bundle?)
    {
        // No back stack entry, so pressing back from the first fragment leaves the activity
        // instead of showing an empty container. A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) replaceFragment(defaultFragment,false)
    }

    override fun replaceFragment(fragment: Fragment, addToBackstack: Boolean)
    {
        // commit is asynchronous, so the fragment is not in place until the transaction runs.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.vContent,fragment).apply {
                if(addToBackstack) addToBackStack(null)
            }
            .commit()
    }

    abstract val defaultFragment: Fragment
}
