/*
 * Shows Realm items in a RecyclerView, with the item layout, binder and click handler supplied by
 * each subclass. Data arrives through updateListData and notifyDataChanged. onViewReady wires the
 * adapter, divider and click support. It also adds a scroll listener that records the first
 * visible row and its pixel offset into ListHack, and a one-shot pre-draw listener that scrolls
 * back to that saved spot once rows exist. ListHack is a single object, so the saved position is
 * shared by all list fragments and outlives view recreation. showLoadingProgress and
 * hideLoadingProgress toggle the spinner and the error block.
 */
package net.ralnevo.iptv2.ui.fragment.list

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.UiThread
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.RealmObject
import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.ui.base.BaseFragment
import net.ralnevo.iptv2.ui.base.SimpleListAdapter
import net.ralnevo.iptv2.ui.recyclerview.DividerItemDecoration
import net.ralnevo.iptv2.ui.recyclerview.ItemClickSupport
import timber.log.Timber

abstract class SimpleListFragment<T : RealmObject, P : ListFragmentPresenter<V, T>, V : ListFragmentMvpView<T>> : BaseFragment<P, V>(), ListFragmentMvpView<T> {

    private var mAdapter: SimpleListAdapter<T>? = null

    /**
     * Set true only by updateListData, and only when an adapter exists; no shown code resets it to
     * false.
     */
    private var mDataInitialized: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.user_list_layout
    }

    protected open fun beforeCreated() {

    }

    protected open fun created() {

    }

    /**
     * The adapter calls this for each row with its holder and a possibly null item.
     */
    protected abstract fun getItemBinder(): (SimpleListAdapter<T>.SimpleListItem, T?) -> Unit

    @LayoutRes
    protected abstract fun getItemLayoutResource(): Int

    protected abstract fun onItemClicked(position: Int, item: T)


    override fun onViewReady(savedInstanceState: Bundle?) {

        requireView().findViewById<RecyclerView>(R.id.vListRecycler).layoutManager = LinearLayoutManager(activity)

        // activity!! throws if the fragment is detached, so the view must be set up while
        // attached.
        mAdapter = SimpleListAdapter(activity!!, getItemLayoutResource(), getItemBinder())
        requireView().findViewById<RecyclerView>(R.id.vListRecycler).adapter = mAdapter

        requireView().findViewById<RecyclerView>(R.id.vListRecycler).addItemDecoration(DividerItemDecoration(activity!!))


        ItemClickSupport.addTo(requireView().findViewById<RecyclerView>(R.id.vListRecycler)).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                // A click on a position with no item is ignored; subclasses only ever receive a
                // non-null item.
                mAdapter?.getItem(position)?.let { item ->
                    this@SimpleListFragment.onItemClicked(position, item)
                }
            }
        })

        // Remember the first visible item and its offset so the list position can be restored later
        requireView().findViewById<RecyclerView>(R.id.vListRecycler).setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val view = requireView().findViewById<RecyclerView>(R.id.vListRecycler)
                // Saves only when rows exist and the list is idle or settling after a fling, not
                // while it is being dragged.
                if (view.childCount > 0 && (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING)) {
                    val dividerHeightDp = 1.0
                    // Row pitch is the first child's height plus a 1dp divider in pixels, which
                    // assumes all rows are the same height. For example, 150px rows at density 2.0
                    // give 152.0.
                    val virtualItemHeight = (requireView().findViewById<RecyclerView>(R.id.vListRecycler)).getChildAt(0).getHeight() + dividerHeightDp * resources.displayMetrics.density
                    val computedVerticalScrollOffset = (recyclerView.computeVerticalScrollOffset()).toDouble()
                    // The position is scroll offset divided by pitch, and the remainder is the
                    // offset. For example, 500 / 152 gives pos 3 and offset 500 - 456 = 44.
                    val pos = Math.floor(computedVerticalScrollOffset / virtualItemHeight).toInt()
                    val offset = Math.max(0, (computedVerticalScrollOffset - pos * virtualItemHeight).toInt())
                    ListHack.pos = pos
                    ListHack.offset = offset
                    Timber.v("onScrollStateChanged() - recyclerView.computeVerticalScrollOffset()=" + recyclerView.computeVerticalScrollOffset())
                    Timber.v("onScrollStateChanged() - pos=" + ListHack.pos)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // Restores the saved position once, on the first frame that has laid-out rows.
        requireView().findViewById<RecyclerView>(R.id.vListRecycler).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                try {
                    if ((requireView().findViewById<RecyclerView>(R.id.vListRecycler)).childCount == 0) {
                        return true
                    }
                } catch (e: IllegalStateException) {
                    Timber.v("onPreDraw() - too early")
                    return true
                }

                ((requireView().findViewById<RecyclerView>(R.id.vListRecycler)).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(ListHack.pos, -ListHack.offset)

                // Removed after the first restore so later redraws do not pull the list back.
                requireView().findViewById<RecyclerView>(R.id.vListRecycler).viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }

        })

        // Called with null, so only the spinner is hidden and the error block keeps its
        // visibility.
        hideLoadingProgress(null)
    }

    protected fun getAdapter() = mAdapter

    protected fun getRecyclerView() = requireView().findViewById<RecyclerView>(R.id.vListRecycler)

    @UiThread
    override fun updateListData(data: MutableList<T>) {
        // Before onViewReady the adapter is null, so the data is dropped and isDataInitialized
        // stays false.
        mAdapter?.let { adapter ->
            adapter.passData(data)
            mDataInitialized = true
        }
    }

    override fun isDataInitialized(): Boolean {
        return mDataInitialized
    }

    @UiThread
    override fun notifyDataChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    override fun hideLoadingProgress(error: String?) {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.vListContentLoading).hide()
        // A null error only hides the spinner; a non-null one shows the error block with its text.
        if (error != null) {
            requireView().findViewById<LinearLayout>(R.id.vErrorBlock).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.vListContentStatus).text = error
        }
    }

    override fun showLoadingProgress() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.vListContentLoading).show()
        // Starting a load also hides any earlier error, so a retry clears the old message.
        requireView().findViewById<LinearLayout>(R.id.vErrorBlock).visibility = View.GONE
    }
}
