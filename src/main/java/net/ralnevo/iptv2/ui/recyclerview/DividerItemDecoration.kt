/*
 * Draws a thin divider before each item of a RecyclerView laid out by a LinearLayoutManager,
 * except before adapter position 0. getItemOffsets reserves a gap of the md_divider_height
 * dimension above each item (vertical) or to its left (horizontal), and onDraw paints a rectangle
 * with the divider paint into that same gap. Both methods read the orientation through
 * getOrientation, so they agree on which side the gap is on.
 */
package net.ralnevo.iptv2.ui.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.ralnevo.iptv2.R

/**
 * A null divider paint keeps the offsets but skips drawing the rectangles.
 */
open class DividerItemDecoration(private val mContext: Context,
                                             private val mDivider: Paint? = getPaint(mContext)
) :
    RecyclerView.ItemDecoration() {
    private var mShowFirstDivider = false

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // We can retrieve the position of an item in the adapter using getChildAdapterPosition(View)
        if (parent.getChildAdapterPosition(view) < 1) {
            return  // Check before to avoid unnecessary calculations...
        }

        val size = mContext.resources.getDimensionPixelSize(R.dimen.md_divider_height)

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = size
        } else {
            outRect.left = size
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state)
        } else {
            val orientation = getOrientation(parent)
            val childCount = parent.childCount

            var top = 0
            var bottom = 0
            var left = 0
            var right = 0
            val size = mContext.resources.getDimensionPixelSize(R.dimen.md_divider_height)
            // Only the cross-axis bounds are fixed here, spanning the parent's inner area between
            // its padding; the other pair is set per child below.
            if (orientation == LinearLayoutManager.VERTICAL) {
                left = parent.paddingLeft
                right = parent.width - parent.paddingRight
            } else {
                top = parent.paddingTop
                bottom = parent.height - parent.paddingBottom
            }
            // Adapter position 0, whichever child holds it, gets no divider unless the first one is
            // shown; getItemOffsets reserves no gap there.
            val firstPositionWithDivider = if (this.mShowFirstDivider) 0 else 1

            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                if (parent.getChildAdapterPosition(child) < firstPositionWithDivider) continue
                val params = child.layoutParams as RecyclerView.LayoutParams

                if (orientation == LinearLayoutManager.VERTICAL) {
                // The rectangle fills the gap reserved by getItemOffsets, just outside the child's
                // margin: top 200, topMargin 8, size 2 gives 190 to 192.
                top = child.top - params.topMargin - size
                bottom = top + size
            } else {
                left = child.left - params.leftMargin - size
                right = left + size
            }
                c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), mDivider)
            }
        }
    }

    /**
     * Throws for any other layout manager, so both getItemOffsets and onDraw require a
     * LinearLayoutManager.
     */
    private fun getOrientation(parent: RecyclerView): Int {
        if (parent.layoutManager is LinearLayoutManager) {
            val layoutManager = parent.layoutManager as LinearLayoutManager
            return layoutManager.orientation
        } else {
            throw IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager."
            )
        }
    }

    companion object {
        fun getPaint(context: Context): Paint {
            val p = Paint()
            p.color = context.resources.getColor(R.color.divider)
            // FILL makes drawRect paint a solid bar rather than an outline.
            p.style = Paint.Style.FILL
            return p
        }
    }
}
