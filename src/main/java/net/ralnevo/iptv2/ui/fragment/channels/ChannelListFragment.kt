/*
 * Channel list screen built on SimpleListFragment. It supplies the row layout and a binder that
 * fills each row from a Channel, and it passes row clicks to ChannelListPresenter to start
 * playback. The binder loads the channel logo by key with Glide and shows the current programme
 * with its progress, plus the next one. When there are no ongoing shows it falls back to a no-EPG
 * text.
 */
package net.ralnevo.iptv2.ui.fragment.channels

import android.view.View

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_channel_preview.view.*

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.SimplePresenterFactory
import net.ralnevo.iptv2.ui.base.SimpleListAdapter
import net.ralnevo.iptv2.ui.fragment.list.SimpleListFragment

open class ChannelListFragment : SimpleListFragment<Channel, ChannelListPresenter, ChannelListMvpView>(), ChannelListMvpView  {

    companion object {
        val ARG_CHANNEL = "channel"
    }

    override fun getItemLayoutResource(): Int = R.layout.item_channel_preview
    override fun getLayoutId(): Int = R.layout.fragment_channel_list

    override fun getItemBinder() : (holder: SimpleListAdapter<Channel>.SimpleListItem, item: Channel?) -> Unit = { holder, item ->
        if (item != null) {
            Glide.with(requireContext()).load("https://tvlogos.example/loga/android/${item.key}.png").into(holder.itemView.vLogo)

            holder.itemView.vName.text = item.name
            holder.itemView.vCurrentShowProgress.isIndeterminate = false
            val ongoingShows = item.getOngoingTvShows()
            // Index 0 of getOngoingTvShows is shown as the current show and index 1, when present,
            // as the next. The else branches reset the next-show text and icon because holders are
            // recycled and would otherwise keep another channel's values.
            if (ongoingShows.isNotEmpty()) {
                holder.itemView.vCurrentShow.text = ongoingShows[0].name
                holder.itemView.vCurrentShowProgress.progress = ongoingShows[0].calculateProgress()
                if (ongoingShows.size > 1) {
                    holder.itemView.vNextShow.text =
                        ongoingShows[1].startTimeString() + " - " + ongoingShows[1].name
                    holder.itemView.vPreNextShowIcon.visibility = View.VISIBLE
                } else {
                    holder.itemView.vNextShow.text = ""
                    // INVISIBLE, rather than GONE, keeps the icon's space so the row layout does
                    // not shift.
                    holder.itemView.vPreNextShowIcon.visibility = View.INVISIBLE
                }
            } else {
                holder.itemView.vCurrentShow.text = context!!.getText(R.string.no_epg_data)
                holder.itemView.vCurrentShowProgress.progress = 0
                holder.itemView.vNextShow.text = ""
                holder.itemView.vPreNextShowIcon.visibility = View.INVISIBLE
            }
        }
    }

    override fun onItemClicked(position: Int, item: Channel) {
        presenter?.startChannelPlayback(context!!, item)
    }

    override fun getPresenterFactory(): PresenterFactory<ChannelListPresenter> = SimplePresenterFactory(
        ChannelListPresenter::class.java)


}
