/*
 * Marker type that presenters take as their view parameter.
 */
package net.ralnevo.iptv2.mvp

interface MvpView
