/*
 * The server's handler and the test share only served, an AtomicInteger bumped after each answer,
 * which the wait uses to tell when the playlist and guides are in. Port 0 lets the OS pick a free
 * port, and both SyncManager endpoints then take it from the bound address.
 */
package net.ralnevo.iptv2

import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import net.ralnevo.iptv2.net.SyncManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app where Robolectric is its host (the README's run command; the test command leaves
 * it out). It serves stubs/backend on 127.0.0.1 as the stand-in backend and provider check, points
 * the app at it, launches the launcher activity from the manifest and prints the channel list's
 * rows as the screen shows them.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val served = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Paths resolve to files under stubs/backend, relative to the working directory, and the
        // root path serves index.html.
        server.createContext("/") { exchange ->
            val file = File("stubs/backend", exchange.requestURI.path.removePrefix("/").ifEmpty { "index.html" })
            val body = if (file.isFile) file.readBytes() else null
            // A length of -1 tells HttpServer the 404 has no body, while a found file is sent with
            // its exact length.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
            served.incrementAndGet()
        }
        server.start()
        try {
            SyncManager.BACKEND_ENDPOINT = "http://127.0.0.1:${server.address.port}/"
            SyncManager.IPTV_SERVER = SyncManager.BACKEND_ENDPOINT
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The activity class is taken from the manifest's launch intent, and that same intent
            // is passed to the activity.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.vListRecycler)
            // the playlist, then one guide per channel
            TestApp.await { list.childCount > 0 && served.get() > list.childCount }
            // Twenty rounds of await plus a 20 ms sleep give late guide answers time to reach the
            // rows before they are printed.
            repeat(20) { TestApp.await { true }; Thread.sleep(20) }
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                fun text(id: Int) = row.findViewById<TextView>(id).text
                println("${text(R.id.vName)} | ${text(R.id.vCurrentShow)} " +
                        "(${row.findViewById<ProgressBar>(R.id.vCurrentShowProgress).progress} %) | ${text(R.id.vNextShow)}")
            }
        } finally {
            // This sits in finally with no delay, so the port is freed even when a wait fails.
            server.stop(0)
        }
    }
}
