/*
 * Time spans in milliseconds; the two-hour one is Int, the others Long.
 */
package net.ralnevo.iptv2.util

object Const {
	const val TWO_HOUR_MILLIS = (2 * 60 * 60 * 1000)
	const val DAY_MILLIS = (24 * 60 * 60 * 1000).toLong()
	const val WEEK_MILLIS = (7 * 24 * 60 * 60 * 1000).toLong()
}
