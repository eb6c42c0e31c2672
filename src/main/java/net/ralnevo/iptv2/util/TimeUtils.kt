/*
 * Gives the current instant as a Joda DateTime in UTC.
 */
package net.ralnevo.iptv2.util

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

fun utcDateTime(): DateTime {
	return DateTime(DateTimeZone.UTC)
}
