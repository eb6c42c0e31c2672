/*
 * Base presenter that ties a list view to its Realm element type; it adds no behavior.
 */
package net.ralnevo.iptv2.ui.fragment.list

import io.realm.RealmObject
import net.ralnevo.iptv2.mvp.presenter.BasePresenter

abstract class ListFragmentPresenter<V: ListFragmentMvpView<T>, T: RealmObject> : BasePresenter<V>()
