/*
 * Runs the connect, disconnect, split routing, support and consent flows from MainActivity's
 * screen, while playing the host's part for FenmeRaService. deliverServiceIntent takes each
 * service Intent the app started and hands it to the running ServiceController or to a new one.
 * Progress is read from VpnStateHolder, which awaitState polls while idling the main looper. It is
 * also read from the NotificationManager shadow and from LibXray.runningConfig. tearDown destroys
 * the service, resets the global VpnStateHolder and clears Prefs, so no state outlives a test.
 */
package ru.fenmera.app.vpn

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.fenmera.app.MainActivity
import ru.fenmera.app.core.XrayCore
import ru.fenmera.app.data.Prefs

/**
 * Connect, disconnect, split routing and support from MainActivity's screen, with FenmeRaService
 * run as the host would: the Intent the app records for its service is handed to the service.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VpnJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * The current service controller, null until the first delivery; startId gives each
     * startCommand a fresh id.
     */
    private var service: ServiceController<FenmeRaService>? = null
    private var startId = 0
    /**
     * Every text contains "", so hasText("", substring = true) matches any node with text. The
     * matcher therefore selects the clickable, non-toggle node that shows no text, which leaves
     * out the split switch and the labelled buttons.
     */
    private val connectButton = hasClickAction() and !isToggleable() and !hasText("", substring = true)

    private val id = "0f4e0a52-1111-4c2b-9a77-1c6b3e1d2a10"
    private val xhttp = "vless://$id@198.51.100.10:443?security=tls&type=xhttp&path=%2Fx#A"
    private val reality = "vless://$id@203.0.113.7:443?security=reality&pbk=K3y&sid=ab&type=tcp#B"
    /**
     * This link has no pbk, so LibXray's config check rejects it for a missing REALITY publicKey.
     */
    private val realityWithoutKey = "vless://$id@203.0.113.8:443?security=reality&type=tcp#First"
    private val tls = "vless://$id@localhost:443?security=tls&type=tcp#Second"

    /** Consent was given before: VpnService.prepare answers null (the host's default is the dialog). */
    @Before fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    @After fun tearDown() {
        service?.destroy()
        VpnStateHolder.update(VpnState.Disconnected, server = "")
        runBlocking { prefs.clear() }
    }

    /**
     * Writes the links as the cached subscription with expiry 0, so the app finds servers without
     * fetching anything.
     */
    private fun subscribe(vararg links: String) = runBlocking {
        prefs.setToken("Tok3n_valid-0001")
        prefs.setSubscription(links.joinToString("\n"), 0)
    }

    /** The host's part: the service Intent the app recorded goes to the running service, or to a new one. */
    private fun deliverServiceIntent(): FenmeRaService {
        // nextStartedService consumes the recorded Intent, so each start or stop the app makes is
        // delivered exactly once.
        val intent = shadowOf(app).nextStartedService ?: error("the app started no service")
        // A service that called stopSelf is not reused; the Intent then goes to a newly created
        // instance, as the host would start one.
        val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
        service = running?.withIntent(intent) ?: Robolectric.buildService(FenmeRaService::class.java, intent).create()
        // The method returns the service instance so callers can inspect its shadow or call
        // onRevoke on it.
        return service!!.startCommand(0, ++startId).get()
    }

    /**
     * Polls for up to 5 seconds, idling the main looper every 10 ms so that work posted to the
     * main thread can run. It fails with the state it is still in.
     */
    private fun awaitState(state: VpnState) {
        val deadline = System.currentTimeMillis() + 5_000
        while (VpnStateHolder.state != state) {
            check(System.currentTimeMillis() < deadline) { "still ${VpnStateHolder.state}, not $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads a notification's body text, or null when there is no notification.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun connectFromScreen(): FenmeRaService {
        waitForText("Отключено")
        compose.onNode(connectButton).performClick()
        val started = deliverServiceIntent()
        awaitState(VpnState.Connected)
        waitForText("Подключено")
        return started
    }

    /**
     * The !! fails the test if the core is not running.
     */
    private fun runningRouting() = JSONObject(LibXray.runningConfig!!).getJSONObject("routing")

    @Test fun connectShowsTheServerAndTheConnectedNotification() {
        subscribe(reality, xhttp)
        ActivityScenario.launch(MainActivity::class.java).use {
            val started = connectFromScreen()
            // The foreground notification set at start reads the connecting text. The notification
            // posted under id 1 is checked afterwards for the connected text.
            assertEquals("Подключение…", text(shadowOf(started).lastForegroundNotification))
            compose.onNodeWithText("Основной").assertExists()
            assertEquals("Подключено", text(shadowOf(notifications).getNotification(1)))
            assertTrue(XrayCore.state())
        }
    }

    @Test fun aTapWhileConnectedDisconnects() {
        subscribe(xhttp)
        ActivityScenario.launch(MainActivity::class.java).use {
            val started = connectFromScreen()
            // A second tap on the same button sends a stop, which deliverServiceIntent hands to
            // the same running service.
            compose.onNode(connectButton).performClick()
            deliverServiceIntent()
            awaitState(VpnState.Disconnected)
            waitForText("Отключено")
            assertFalse(XrayCore.state())
            // Disconnecting removes notification 1 and makes the service stop itself.
            assertNull(shadowOf(notifications).getNotification(1))
            assertTrue(shadowOf(started).isStoppedBySelf)
        }
    }

    @Test fun theNotificationActionAndARevokedPermissionDisconnect() {
        subscribe(xhttp)
        ActivityScenario.launch(MainActivity::class.java).use {
            connectFromScreen()
            // single() requires the notification to have exactly one action; sending its
            // PendingIntent records a service start, which is delivered next.
            shadowOf(notifications).getNotification(1).actions.single().actionIntent.send()
            deliverServiceIntent()
            awaitState(VpnState.Disconnected)
            waitForText("Отключено")

            // onRevoke is called directly, as the host does when VPN permission is withdrawn, so
            // no Intent is involved.
            connectFromScreen().onRevoke()
            awaitState(VpnState.Disconnected)
            waitForText("Отключено")
            assertFalse(XrayCore.state())
        }
    }

    @Test fun theSplitSwitchDecidesTheNextConnectsRouting() {
        subscribe(xhttp)
        ActivityScenario.launch(MainActivity::class.java).use {
            connectFromScreen()
            val split = runningRouting()
            // Split routing runs with IPIfNonMatch and includes the domain rules.
            assertEquals("IPIfNonMatch", split.getString("domainStrategy"))
            assertTrue(split.getJSONArray("rules").toString().contains("domain:gosuslugi.ru"))
            compose.onNode(connectButton).performClick()
            deliverServiceIntent()
            awaitState(VpnState.Disconnected)

            compose.onNode(isToggleable()).performClick()
            compose.onNode(isToggleable()).assertIsOff()
            // Waits until the switch's new value is stored, because the next connect builds its
            // routing from Prefs.
            compose.waitUntil(5_000) { !runBlocking { prefs.splitRouting.first() } }
            connectFromScreen()
            val full = runningRouting()
            assertEquals("AsIs", full.getString("domainStrategy"))
            // Full routing has neither geoip:ru nor any domain: rule.
            assertFalse(full.toString().contains("geoip:ru") || full.toString().contains("domain:"))
        }
    }

    @Test fun supportOpensTheSupportPage() {
        subscribe(xhttp)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Поддержка")
            compose.onNodeWithText("Поддержка").performClick()
            scenario.onActivity {
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(Uri.parse("https://support.example/"), opened.data)
            }
        }
    }

    @Test fun theConsentDialogDecidesWhetherTheServiceStarts() {
        subscribe(xhttp)
        // prepare now returns an Intent, so every connect must first ask for consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
                waitForText("Отключено")
                compose.onNode(connectButton).performClick()
                scenario.onActivity {
                    val asked = shadowOf(it).nextStartedActivityForResult
                    assertEquals("android.net.vpn.PREPARE", asked.intent.action)
                    // Feeds the answer back as the result of the consent request the activity
                    // started.
                    shadowOf(it).receiveResult(asked.intent, answer, null)
                }
                // A refusal must leave no service Intent recorded.
                if (answer == Activity.RESULT_CANCELED) assertNull(shadowOf(app).nextStartedService)
            }
            // After the granted answer the recorded start is delivered and the connection
            // completes.
            deliverServiceIntent()
            awaitState(VpnState.Connected)
            waitForText("Подключено")
        }
    }

    /** Starts an attempt, holds it in XrayCore.test on the stand-in core's lock, and sends [request] meanwhile. */
    private fun duringAnAttemptInTheCore(request: (Context) -> Unit) = synchronized(LibXray) {
        // Holding the LibXray monitor from here means the service's call into LibXray.invoke,
        // which is @Synchronized, blocks once the attempt reaches the core.
        FenmeRaService.start(app)
        deliverServiceIntent()
        val deadline = System.currentTimeMillis() + 5_000
        // A thread whose top frame belongs to LibXray is the attempt waiting on that monitor, so
        // the second request goes out while the attempt is held.
        while (Thread.getAllStackTraces().values.none { it.firstOrNull()?.className == LibXray::class.java.name }) {
            check(System.currentTimeMillis() < deadline) { "no attempt reached the core" }
            Thread.sleep(10)
        }
        // The second request is sent and delivered before the lock is released; returning frees
        // the attempt to continue.
        request(app)
        deliverServiceIntent()
    }

    /**
     * Checks that requests arriving while an attempt is held in the core do not race it or survive
     * a disconnect.
     */
    @Test fun requestsDuringAnAttemptNeitherRaceItNorOutliveADisconnect() {
        val seen = mutableListOf<VpnState>()
        val recorder: (VpnState) -> Unit = { seen += it }
        subscribe(xhttp)
        VpnStateHolder.addListener(recorder)
        try {
            // A second connect while the attempt is in the core leaves it to that attempt.
            duringAnAttemptInTheCore(FenmeRaService::start)
            awaitState(VpnState.Connected)
            // The pause gives any late transition time to be recorded, so the exact list below
            // also proves that nothing extra happened.
            Thread.sleep(200)
            // The list starts with Disconnected before any start. Two starts give two Connecting
            // entries but only one Connected, so the second start joined the held attempt.
            assertEquals(listOf(VpnState.Disconnected, VpnState.Connecting, VpnState.Connecting, VpnState.Connected), seen)
            FenmeRaService.stop(app)
            deliverServiceIntent()

            // A disconnect while the attempt is in the core ends it there, and the next connect works.
            seen.clear()
            duringAnAttemptInTheCore(FenmeRaService::stop)
            FenmeRaService.start(app)
            deliverServiceIntent()
            awaitState(VpnState.Connected)
            Thread.sleep(200)
            // The stop ends the held attempt in Disconnected, and the next start then connects
            // normally, leaving the core running.
            assertEquals(listOf(VpnState.Connecting, VpnState.Disconnected, VpnState.Connecting, VpnState.Connected), seen)
            assertTrue(XrayCore.state())
        } finally {
            VpnStateHolder.removeListener(recorder)
        }
    }

    @Test fun rejectedServersAreSkippedAndFailuresEndDisconnected() {
        val seen = mutableListOf<String>()
        // Each entry pairs the state with lastError at that moment, so an entry such as
        // "Connecting:" means no error was set.
        val recorder: (VpnState) -> Unit = { seen += "$it:${VpnStateHolder.lastError}" }
        VpnStateHolder.addListener(recorder)
        try {
            subscribe(realityWithoutKey, tls)
            FenmeRaService.start(app)
            deliverServiceIntent()
            awaitState(VpnState.Connected)
            // The key-less first server is rejected by the core's check, so the connection falls
            // through to the TLS server labelled "Second".
            assertEquals("Second", VpnStateHolder.activeServer)
            assertEquals("127.0.0.1/32", runningRouting().getJSONArray("rules").getJSONObject(0).getJSONArray("ip").getString(0))
            FenmeRaService.stop(app)
            deliverServiceIntent()
            awaitState(VpnState.Disconnected)

            // An empty subscription should fail with no_servers, and one holding only the key-less
            // server with all_servers_failed. Each case ends with an Error entry and then a
            // Disconnected entry that has no error.
            for ((links, reason) in listOf(emptyArray<String>() to "no_servers", arrayOf(realityWithoutKey) to "all_servers_failed")) {
                seen.clear()
                subscribe(*links)
                FenmeRaService.start(app)
                deliverServiceIntent()
                awaitState(VpnState.Disconnected)
                assertEquals(listOf("Connecting:", "Error:$reason", "Disconnected:"), seen)
                assertFalse(XrayCore.state())
            }
        } finally {
            VpnStateHolder.removeListener(recorder)
        }
    }
}
