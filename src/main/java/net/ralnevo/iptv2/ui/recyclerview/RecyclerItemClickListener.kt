package net.ralnevo.iptv2.ui.recyclerview

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, listener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {
    private val mGestureDetector: GestureDetector
    private val mListener: OnItemClickListener?
    private var view: View? = null
    private var recyclerview: RecyclerView? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    override fun onInterceptTouchEvent(recyclerview: RecyclerView, motionevent: MotionEvent): Boolean {
        // The touched child and parent are stored so the gesture callbacks, which get only the
        // MotionEvent, know which item to report.
        view = recyclerview.findChildViewUnder(motionevent.x, motionevent.y)
        this.recyclerview = recyclerview
        // The detector is fed every event while a listener exists, so it sees each up or cancel;
        // events are intercepted only over a child and when it reports one handled.
        return mListener != null && mGestureDetector.onTouchEvent(motionevent) && view != null
    }

    override fun onTouchEvent(recyclerview: RecyclerView, motionevent: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    init {
        mListener = listener
        mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(motionevent: MotionEvent): Boolean {
                // Over empty space no child is stored and nothing is reported.
                view?.let { mListener!!.onItemClick(it, recyclerview!!.getChildPosition(it)) }
                return true
            }

            override fun onLongPress(motionevent: MotionEvent) {
                view?.let { mListener!!.onItemLongClick(it, recyclerview!!.getChildPosition(it)) }
            }
        })
    }
}
