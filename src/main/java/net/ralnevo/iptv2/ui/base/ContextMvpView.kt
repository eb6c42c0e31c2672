package net.ralnevo.iptv2.ui.base

import android.app.Activity

import net.ralnevo.iptv2.mvp.MvpView

/**
 * Base view contract implemented by both BaseActivity and BaseFragment.
 */
interface ContextMvpView : MvpView
{
    /**
     * Opens an activity of the passed class based on a Intent
     * @param clazz: Class to be opened
     */
    fun <A : Activity> openActivity(clazz: Class<A>)

    /**
     * Shows a warning
     * @param title: Title of the warning
     * @param msg: Content of the warning
     */
    fun showWarningDialog(title : String, msg : String)
}
