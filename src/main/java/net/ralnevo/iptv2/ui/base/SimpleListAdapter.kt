/*
 * RecyclerView adapter that inflates one fixed item layout per row and hands all binding to the
 * caller's binder lambda, with the holder and the item at that position. Data arrives only through
 * passData, which replaces the whole list and redraws every row. Until then the list is null and
 * the adapter shows zero rows.
 */
package net.ralnevo.iptv2.ui.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmObject

class SimpleListAdapter<T : RealmObject> (
    private val context: Context,
    private val itemViewResource: Int,
    val binder: (holder: SimpleListAdapter<T>.SimpleListItem, item: T?) -> Unit
) : RecyclerView.Adapter<SimpleListAdapter<T>.SimpleListItem>() {

    private var mList : List<T>? = null

    inner class SimpleListItem(itemView: View) : RecyclerView.ViewHolder(itemView)




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleListItem {
        val itemView = LayoutInflater.from(context).inflate(itemViewResource, parent, false)
        return SimpleListItem(itemView)

    }

    override fun onBindViewHolder(holder: SimpleListItem, position: Int) {
        binder(holder, mList?.get(position))
    }

    override fun getItemCount(): Int {
        return mList?.size ?: 0
    }

    fun passData(data: List<T>) {
        mList = data
        notifyDataSetChanged()
    }

    /**
     * A position outside 0 until itemCount yields null instead of throwing.
     */
    fun getItem(position: Int) = if (position in 0 until itemCount) mList?.get(position) else null
    fun getItems() = mList



}
