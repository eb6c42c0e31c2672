/*
 * Logs each OkHttp request's URL and body, times the network call, and then logs the response URL,
 * the elapsed milliseconds and the response body.
 */
package net.ralnevo.iptv2.net

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

internal object LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain?): Response? {
            val request = chain?.request()
            val requestBuffer = Buffer().apply { request?.body()?.writeTo(this) }
            Log.i("Retrofit", "Request to ${request?.url()}\n${requestBuffer.readUtf8()}")

            val t1 = System.nanoTime()
            val response = chain?.proceed(request)
            val t2 = System.nanoTime()
            val body = response?.body()?.string()
            Log.i("Retrofit", "Response from ${response?.request()?.url()} in ${(t2 - t1) / 1e6}\n$body")

            // Reading string() consumes the original body stream, so the response is rebuilt with
            // a new body made from the text already read and the original content type.
            return response?.newBuilder()?.body(ResponseBody.create(response.body()?.contentType(), body))?.build()
        }
    }
