package com.talrator

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import app.tauri.plugin.JSObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The self-update from the frontend's updateDownload to the installer's verdict. The update host is
 * served by a local HTTP server; the package manager holds what a device would read from the
 * downloaded archive and from the installed app.
 */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    companion object {
        private const val HOST = "download.messenger.example"
        private const val PORT_KEY = "selfupdate.test.port"
        private const val URL_OK = "https://$HOST/releases/hookr-1.0.7.apk"
        private const val INSTALLED = 1_000_006L
        private val OURS = Signature(byteArrayOf(1, 2, 3))

        init {
            // https://<update host>/... goes to the local server; other hosts keep the JDK's handler,
            // taken from a URL made before the factory is set. The factory can be set once per JVM.
            val jdkHttps = URL("https://localhost/")
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection =
                            if (u.host != HOST) URL(jdkHttps, u.toExternalForm()).openConnection()
                            else URL("http", "127.0.0.1", System.getProperty(PORT_KEY).toInt(), u.file).openConnection(Proxy.NO_PROXY)
                    }
                }
            } catch (_: Error) {
                // Already set by an earlier sandbox; it reads the port of the current server.
            }
        }
    }

    private val apk = ByteArray(150_000) { (it % 251).toByte() }
    /** The Range header of each request the server saw ("" when none). */
    private val requests = CopyOnWriteArrayList<String>()
    @Volatile private var serve: (HttpExchange) -> Unit = ::serveWhole
    private lateinit var server: HttpServer
    private lateinit var host: TestHost
    /** "update" events; the worker thread adds to this while the test reads it. */
    private val updates = CopyOnWriteArrayList<JSObject>()
    private val pm get() = host.context.packageManager
    private val staged get() = File(host.context.cacheDir, "apk-update/app/hookr-update.apk")

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> requests += ex.requestHeaders.getFirst("Range") ?: ""; serve(ex) }
            start()
        }
        System.setProperty(PORT_KEY, server.address.port.toString())
        host = TestHost()
        host.activity.pluginManager.listen("hookr") { event, data -> if (event == "update") updates += data }
        // The installed app: our signer, version 1.0.6.
        shadowOf(pm).getInternalMutablePackageInfo(host.context.packageName).apply {
            signingInfo = signedBy(OURS)
            longVersionCode = INSTALLED
        }
        archive(OURS, INSTALLED + 1)
        shadowOf(pm).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() {
        awaitWorker()
        server.stop(0)
        if (MainActivity.inForeground) host.controller.pause()
        host.controller.stop().destroy()
    }

    private fun signedBy(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /** What the downloaded file holds, as the package manager reads it at the staged path. */
    private fun archive(signer: Signature, version: Long) = shadowOf(pm).setPackageArchiveInfo(
        staged.path,
        PackageInfo().apply {
            packageName = host.context.packageName
            longVersionCode = version
            signingInfo = signedBy(signer)
        },
    )

    private fun serveWhole(ex: HttpExchange) {
        ex.sendResponseHeaders(200, apk.size.toLong())
        ex.responseBody.use { it.write(apk) }
    }

    private fun download(url: String) = host.call("hookr", "updateDownload", JSONObject().put("url", url).toString()).getBoolean("value")

    /** Waits (bounded) for the worker thread to end, then delivers what it broadcast. */
    private fun awaitWorker() {
        val deadline = System.currentTimeMillis() + 20_000
        while (ApkUpdater.isBusy) {
            check(System.currentTimeMillis() < deadline) { "updater still busy" }
            Thread.sleep(20)
        }
        host.idle()
    }

    /** Event states without repeats in a row (progress repeats "downloading"). */
    private fun states() = updates.map { it.getString("state") }.fold(listOf<String>()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }

    private fun last() = updates.last()

    @Test
    fun downloadsVerifiesCommitsAndEndsInstalledOnTheInstallersVerdict() {
        assertTrue(download(URL_OK))
        assertEquals(ApkUpdateService::class.java.name, shadowOf(host.context as Application).nextStartedService.component?.className)
        awaitWorker()
        val progress = updates.last { it.getString("state") == "downloading" }
        assertEquals(apk.size.toLong() to apk.size.toLong(), progress.getLong("received") to progress.getLong("total"))
        // Robolectric's commit at once broadcasts a status without EXTRA_STATUS, which the app reads
        // as a failure ("error"/"failed"); a device sends the installer's real verdict instead.
        assertEquals(listOf("downloading", "verifying", "installing", "error"), states())
        assertEquals("failed", last().getString("code"))
        val session = pm.packageInstaller.mySessions.single()
        val callback = PendingIntent.getBroadcast(
            host.context, session.sessionId, Intent(host.context, ApkUpdateResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        callback.intentSender.sendIntent(
            host.context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null,
        )
        host.idle()
        assertEquals("installed", last().getString("state"))
        assertFalse(staged.exists())
        val state = host.call("hookr", "updateState")
        assertEquals("installed", state.getJSONObject("event").getString("state"))
        assertEquals(100, state.getInt("percent"))
        assertFalse(state.getBoolean("busy"))
    }

    @Test
    fun resumesADroppedDownloadKeepsItWithoutPermissionAndInstallsItOnceAllowed() {
        shadowOf(pm).setCanRequestPackageInstalls(false)
        serve = { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            if (range == null) {
                // The connection drops after 60,000 of the promised bytes.
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.apply { write(apk, 0, 60_000); flush() }
                ex.close()
            } else {
                val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                ex.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                ex.sendResponseHeaders(206, (apk.size - from).toLong())
                ex.responseBody.use { it.write(apk, from, apk.size - from) }
            }
        }
        assertTrue(download(URL_OK))
        awaitWorker() // the retry waits 3 s
        assertEquals(listOf("", "bytes=60000-"), requests)
        assertEquals(listOf("downloading", "verifying", "needs-permission"), states())
        assertArrayEquals(apk, staged.readBytes())
        val state = host.call("hookr", "updateState")
        assertEquals("needs-permission", state.getJSONObject("event").getString("state"))
        assertEquals(listOf(100, false, false), listOf("percent", "busy", "canInstall").map(state::get))

        assertTrue(host.call("hookr", "updateOpenPermissionSettings").getBoolean("value"))
        val settings = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.talrator"), settings.data)

        shadowOf(pm).setCanRequestPackageInstalls(true)
        updates.clear()
        assertTrue(host.call("hookr", "updateInstall").getBoolean("value"))
        awaitWorker()
        // Committed without a new download ("error" is Robolectric's status-less commit broadcast).
        assertEquals(listOf("verifying", "installing", "error"), states())
        assertEquals(2, requests.size)
        assertEquals(1, pm.packageInstaller.mySessions.size)
    }

    @Test
    fun refusesAForeignUrlAndStopsAtAnHttpErrorWithoutRetrying() {
        assertFalse(download("https://elsewhere.example/releases/hookr-1.0.7.apk"))
        assertFalse(ApkUpdater.isBusy)
        assertTrue(updates.isEmpty())

        serve = { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        // In the background a failure also posts the result notification.
        host.controller.pause()
        assertTrue(download(URL_OK))
        awaitWorker()
        assertEquals(listOf("error", "http", "HTTP 404"), listOf("state", "code", "message").map(last()::getString))
        assertEquals(1, requests.size)
        assertTrue(host.posted().any { it.id == 177995778 })
    }

    @Test
    fun rejectsAForeignSignerAndADowngrade() {
        for ((signer, version, code) in listOf(
            Triple(Signature(byteArrayOf(9, 9)), INSTALLED + 1, "foreign-signer"),
            Triple(OURS, INSTALLED - 1, "downgrade"),
        )) {
            archive(signer, version)
            assertTrue(download(URL_OK))
            awaitWorker()
            assertEquals("verifying" to code, updates[updates.size - 2].getString("state") to last().getString("code"))
        }
        assertTrue(pm.packageInstaller.mySessions.isEmpty())
    }
}
