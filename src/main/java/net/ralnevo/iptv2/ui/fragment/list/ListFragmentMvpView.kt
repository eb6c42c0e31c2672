/*
 * View contract for a list of Realm objects. It covers loading progress, list data, change
 * notices, and a final done-or-error state.
 */
package net.ralnevo.iptv2.ui.fragment.list

import io.realm.RealmObject
import net.ralnevo.iptv2.mvp.MvpView

interface ListFragmentMvpView<T: RealmObject> : MvpView {
    fun isDataInitialized(): Boolean
    fun showLoadingProgress()
    fun updateListData(data: MutableList<T>)
    fun notifyDataChanged()
    fun hideLoadingProgress(error: String?)
}
