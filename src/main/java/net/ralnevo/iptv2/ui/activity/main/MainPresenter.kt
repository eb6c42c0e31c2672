/*
 * Declares an empty class with no members or supertype.
 */
package net.ralnevo.iptv2.ui.activity.main

class MainPresenter
