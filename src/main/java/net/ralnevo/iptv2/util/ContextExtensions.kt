/*
 * Extension functions on Context that launch screens, load resources, convert units and query
 * packages and the network, keeping no state between calls. Launchers build an Intent and call
 * startActivity, and openActivity passes its pairs through fillIntentArguments. Each network check
 * fetches ConnectivityManager and reads activeNetworkInfo afresh, and isVlcInstalled delegates to
 * isAppInstalled.
 */
package net.ralnevo.iptv2.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

fun Context.openNetworkSettings() {
	startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
}

fun Context.vectorDrawable(@DrawableRes drawableId: Int): VectorDrawableCompat? {
    return vectorDrawable(drawableId, null)
}

fun Context.vectorDrawable(@DrawableRes drawableId: Int, @ColorInt tintColor: Int? ): VectorDrawableCompat? {
	// create returns null when the resource cannot be loaded as a vector; the tint is then skipped
	// and null goes back to the caller.
	val drawable = VectorDrawableCompat.create(this.resources, drawableId, null)
	if (tintColor != null && drawable != null) {
		drawable.setTint(tintColor)
	}
	return drawable
}

fun Context.resColor(@ColorRes colorId: Int): Int {
	return ContextCompat.getColor(this, colorId)
}

fun Context.dipToPixels(dipValue: Float): Int {
	// applyDimension multiplies by the display density and toInt truncates, so 10 dp at density
	// 2.625 gives 26.25, then 26.
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, this.resources.displayMetrics).toInt()
}

fun Context.getAppVersion(): String {
	try {
		val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
		// Gives text such as "2.1 (21)"; any exception, including a missing package, yields an
		// empty string instead.
		return pInfo.versionName + " (" + pInfo.versionCode + ")"
	} catch (e: Exception) {
		return ""
	}
}

fun Context.isConnected(): Boolean {
	val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	// A null activeNetworkInfo, as when no network is up, counts as not connected.
	return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
}

fun Context.isUsingMobileNetwork(): Boolean {
	val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
			&& connectivityManager.activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
}

fun Context.isUsingVPN(): Boolean {
	val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	// Passes only when the active network itself is of VPN type.
	return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected
			&& connectivityManager.activeNetworkInfo.type == ConnectivityManager.TYPE_VPN
}

fun Context.isVlcInstalled(): Boolean {
	return isAppInstalled("org.videolan.vlc")
}

fun Context.isAppInstalled(packageName: String): Boolean {
	return try {
		// Only NameNotFoundException maps to false; any other exception from getPackageInfo
		// propagates to the caller.
		this.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
		true
	} catch (e: PackageManager.NameNotFoundException) {
		false
	}
}

fun Context.openPlayStoreApp(packageName: String) {
	try {
		// Tries the store app's market: scheme first; if no activity handles it, opens the web
		// listing instead.
		this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
	} catch (e: ActivityNotFoundException) {
		this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
	}

}

inline fun <reified T : Any> Context.openActivity(vararg params: Pair<String, Any>) {
	// Because T is reified, T::class.java names the target class at each inlined call site.
	val intent = Intent(this, T::class.java)
	if (params.isNotEmpty()) fillIntentArguments(intent, params)
	startActivity(intent)
}

private inline fun <reified T : Any> Context.openActivity() {
	val intent = Intent(this, T::class.java)
	this.startActivity(intent)
}

/**
 * Puts each pair into the intent's extras; the app passes String values only.
 */
fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any>>) {
	// A non-String value throws when reached, after earlier pairs are already in the intent:
	// ("id","5") then ("n",3) puts id, then throws.
	params.forEach { (key, value) ->
		if (value is String) intent.putExtra(key, value)
		else throw IllegalArgumentException("Unsupported extra type for $key: ${value.javaClass.name}")
	}
}
