/*
 * addTo wraps a RecyclerView, and setOnItemClickListener adds a touch listener that hands each tap
 * to the caller's listener along with the list, the position and the view. Long presses are
 * dropped.
 */
package net.ralnevo.iptv2.ui.recyclerview

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports taps on the rows of a RecyclerView through RecyclerItemClickListener.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    /**
     * Each call adds one more touch listener and never removes an earlier one, so after two calls
     * every tap reaches both listeners.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(recyclerView.context, object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                listener.onItemClicked(recyclerView, position, view)
            }

            override fun onItemLongClick(view: View, position: Int) {
            }
        }))
    }

    companion object {
        fun addTo(recyclerView: RecyclerView) = ItemClickSupport(recyclerView)
    }
}
