/*
 * View contract that lets a presenter ask its activity to swap fragments.
 */
package net.ralnevo.iptv2.ui.base

import androidx.fragment.app.Fragment

interface FragmentActivityView : ContextMvpView
{

    fun replaceFragment(fragment: Fragment, addToBackstack: Boolean)

}
