/*
 * Adds a request to dismiss the sheet to the context view contract.
 */
package net.ralnevo.iptv2.ui.base

interface BottomSheetMvpView : ContextMvpView {

    fun dismissSheet()
}
