package net.ralnevo.iptv2.util

object Const {
	var TWO_HOUR_MILLIS = (2 * 60 * 60 * 1000)
		private set
	var DAY_MILLIS = (24 * 60 * 60 * 1000).toLong()
		private set
	/**
	 * Products stay below Int.MAX_VALUE; a week is 604,800,000 before widening.
	 */
	var WEEK_MILLIS = (7 * 24 * 60 * 60 * 1000).toLong()
		private set
}
