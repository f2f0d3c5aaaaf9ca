/*
 * Starts the local tracking and API servers on free ports and publishes each address in a system
 * property. It also fakes the connectivity state and clears FileProvider's static cache between
 * tests. Tests use waitFor to poll the main looper until asynchronous work has finished. Both
 * servers read one accounts file, and LOGIN and PASSWORD must match an entry in it.
 */
package com.calderel.sicuropeople

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.ApiServer
import servers.TrackingServer
import java.nio.file.Paths

/**
 * What the app's tests share: the stand-in servers of stubs/servers on free ports of this machine,
 * with the app pointed at them, and waiting for work that ends on the main looper.
 */
object TestSupport {
    /**
     * The path is relative, so tests have to run from the directory that contains stubs.
     */
    private val accounts = Paths.get("stubs/servers/accounts.properties")

    /** A login and password that the stand-ins' data file knows. */
    const val LOGIN = "driver.one@example.com"
    const val PASSWORD = "test-pass-1"

    /**
     * Port 0 lets the system pick a free port. port() reports the real port only once the server
     * has started, so the property is set after start().
     */
    fun startTrackingServer(): TrackingServer = TrackingServer(0, accounts).also {
        it.start()
        System.setProperty("tracking.port", it.port().toString())
    }

    fun startApiServer(): ApiServer = ApiServer(0, accounts).also {
        it.start()
        // The URL uses the loopback address and ends in a slash.
        System.setProperty("api.url", "http://127.0.0.1:${it.port()}/")
    }

    /** Wi-Fi on, or no usable network at all, as the app's isNetworkAvailable checks. */
    fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Without a transport type the capabilities are empty, which counts as no usable network.
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Only the capabilities of the active network are replaced; the network itself stays in
        // place.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** FileProvider keeps each authority's roots for the process, but each test has its own data folder. */
    fun forgetFileProviderRoots() {
        // Reads a private static field by reflection and clears it, so the next lookup builds the
        // roots from the current test's folders.
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Each round runs every task due on the main looper, which delivers callbacks posted
            // from background threads before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Throws IllegalStateException after 20 s. With 50 ms between rounds, that is about
            // 400 checks.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
