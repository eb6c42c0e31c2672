/*
 * Holds one global scroll position and pixel offset, which every SimpleListFragment writes and
 * restores.
 */
package net.ralnevo.iptv2.ui.fragment.list

object ListHack {
    var pos = 0
    var offset = 0
}
