/*
 * Reaches two servers: a JSON backend through a Retrofit interface built on first use, and an IPTV
 * server probed with a plain HTTP request. Channel and EPG fetches return Completables that run on
 * the io scheduler and save their results through RealmDbService. A shared counter, changed only
 * under LOCK, caps backend requests at two, and calls made while two are in flight get a
 * TooManyRequestsException instead. Connectivity checks read the active network from the system
 * ConnectivityManager.
 */
package net.ralnevo.iptv2.net

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import net.ralnevo.iptv2.core.App
import net.ralnevo.iptv2.data.Config
import net.ralnevo.iptv2.data.RealmDbService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SyncManager {
    /**
     * Read only when the Retrofit interface is first built, so changing it afterwards does not
     * affect the cached interface.
     */
    var BACKEND_ENDPOINT = "https://backend.example/api/v2/json/"
    var IPTV_SERVER = "http://10.77.6.29"

    private val LOCK = Object()
    /**
     * Counts backend requests currently holding a slot; it is changed only inside
     * synchronized(LOCK), while the limit checks read it without the lock.
     */
    private var concurrentRequests = 0
    private var backendIface: BackendIface? = null

    private fun backendIface(): BackendIface {
        // The first call builds an OkHttp client with the logging interceptor, Gson conversion and
        // RxJava2 call adapters, and caches the result in backendIface for later calls.
        val iface = backendIface ?: run {
            val builder = Retrofit.Builder()
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(LoggingInterceptor)

            val gson = GsonBuilder()
                .create()
            val retrofit = builder
                .baseUrl(BACKEND_ENDPOINT)
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            backendIface = retrofit.create(BackendIface::class.java)
            backendIface
        }

        return iface!!
    }

    /** Check online connectivity.
     * Must hold permission ACCESS_NETWORK_STATE to work.
     */
    val isOnline: Boolean
        get() {
            val cm = App.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected
        }

    /** Check wifi and ethernet networks.
     * Must hold permission ACCESS_NETWORK_STATE to work.
     */
    val isWifiNetwork: Boolean
        get() {
            val cm = App.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Mobile and other network types give false even when they are connected.
            return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected &&
                    (cm.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI
                            || cm.activeNetworkInfo!!.type == ConnectivityManager.TYPE_ETHERNET)
        }

    /**
     * Completes only when the server answers 200 with a body that trims to ":-)"; any other
     * status, any other body, or an IOException ends in onError, which is delivered on the main
     * thread.
     */
    fun checkIptvServerAvailability(): Completable {
        return Completable.create { subscriber ->
            try {
                val connection = URL(IPTV_SERVER).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                // Redirects are not followed, so a 3xx answer fails the status check.
                connection.instanceFollowRedirects = false
                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val data = connection.inputStream.use { readFullyAsString(it, "UTF-8") }

                    if (data.trim() == ":-)") {
                        subscriber.onComplete()
                    } else {
                        subscriber.onError(RuntimeException("Unexpected response from server"))
                    }
                } else {
                    subscriber.onError(RuntimeException("Invalid headers returned from server"))
                }
                connection.disconnect()
            } catch (e: IOException) {
                subscriber.onError(e)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the collected
     * bytes with ByteArrayOutputStream.toString().
     */
    internal fun readFullyAsString(inputStream: InputStream, encoding: String): String {
        val bao = ByteArrayOutputStream()

        val tmp = ByteArray(1024)
        var l: Int = inputStream.read(tmp)
        while (l != -1) {
            bao.write(tmp, 0, l)
            l = inputStream.read(tmp)
        }

        return bao.toString()
    }

    fun fetchChannels(): Completable {
        // The limit is tested when the Completable is built, not when it is subscribed; with two
        // requests in flight, a third call gets an error at once and leaves the counter unchanged.
        if (concurrentRequests < 2) {
            // The slot is taken on subscription, and given back once the backend answers, on
            // success or error, or when the request is disposed; the save does not hold it.
            // Channel listeners are notified only after the save completes.
            return backendIface()
                .fetchChannels()
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { synchronized(LOCK) { concurrentRequests++ } }
                .doFinally { synchronized(LOCK) { concurrentRequests-- } }
                .flatMapCompletable { RealmDbService.saveChannelsAsync(it) }
                .doOnComplete { Config.notifyChannelsUpdated() }
        } else {
            return Completable.error(TooManyRequestsException())
        }
    }

    fun fetchEpg(channelKey: String): Completable {
        // Uses the same limit test as fetchChannels, and the response is saved together with
        // channelKey.
        if (concurrentRequests < 2) {
            // The slot is taken on subscription and given back when the backend answers or the
            // request is disposed, so the database save does not hold it.
            return backendIface()
                .fetchEpg(channelKey)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { synchronized(LOCK) { concurrentRequests++ } }
                .doFinally { synchronized(LOCK) { concurrentRequests-- } }
                .flatMapCompletable { RealmDbService.saveEpgAsync(channelKey, it) }
        } else {
            return Completable.error(TooManyRequestsException())
        }
    }

    /**
     * Takes a slot at once rather than on subscription and hands body a callback that releases it;
     * the slot stays taken until that callback runs, so body must call it once per request.
     */
    private fun executeRequest(body: ( () -> Any?) -> Completable) : Completable {
        if (concurrentRequests < 2) {
            synchronized(LOCK) {
                concurrentRequests++
            }

            fun success() = synchronized(LOCK) { concurrentRequests-- }
            return body( ::success )
        } else {
            return Completable.error(TooManyRequestsException())
        }
    }

    /**
     * Returned as the error by the fetch methods when two requests already hold slots.
     */
    class TooManyRequestsException : RuntimeException("Too many parallel requests")
}
