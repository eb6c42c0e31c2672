/*
 * View contract for the channel list that adds nothing to ListFragmentMvpView for Channel.
 */
package net.ralnevo.iptv2.ui.fragment.channels

import net.ralnevo.iptv2.data.model.Channel
import net.ralnevo.iptv2.ui.fragment.list.ListFragmentMvpView

interface ChannelListMvpView : ListFragmentMvpView<Channel> {

}
