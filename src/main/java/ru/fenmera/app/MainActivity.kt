/*
 * Hosts the main screen of a VPN client: Compose draws from a set of observable fields, and screen
 * callbacks start or stop the tunnel service, fetch a subscription by token and save settings
 * through Prefs. The saved token, expiry and split-routing flag are loaded once on create.
 * Connection state arrives from VpnStateHolder through a listener that is registered only between
 * onStart and onStop. Connecting first asks the system for VPN consent when prepare returns an
 * intent, and each error code is turned into display text by translateError.
 */
package ru.fenmera.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import ru.fenmera.app.data.Prefs
import ru.fenmera.app.data.SubResult
import ru.fenmera.app.data.SubscriptionRepository
import ru.fenmera.app.data.TokenNormalizer
import ru.fenmera.app.ui.MainScreen
import ru.fenmera.app.ui.ShkvalTheme
import ru.fenmera.app.vpn.FenmeRaService
import ru.fenmera.app.vpn.VpnState
import ru.fenmera.app.vpn.VpnStateHolder

class MainActivity : ComponentActivity() {

    private lateinit var prefs: Prefs

    /**
     * Each field is Compose state, so assigning it recomposes MainScreen; that is why the listener
     * switches to the UI thread before writing.
     */
    private var uiState by mutableStateOf<VpnState>(VpnState.Disconnected)
    private var uiServer by mutableStateOf("")
    private var uiError by mutableStateOf("")
    private var uiToken by mutableStateOf("")
    private var uiExpiry by mutableStateOf(0L)
    private var uiSplit by mutableStateOf(true)
    private var uiBusy by mutableStateOf(false)

    /**
     * The holder may call this off the main thread; server and error are read from VpnStateHolder
     * at callback time, not carried in the state value.
     */
    private val stateListener: (VpnState) -> Unit = { s ->
        runOnUiThread {
            uiState = s
            uiServer = VpnStateHolder.activeServer
            uiError = translateError(VpnStateHolder.lastError)
        }
    }

    // VpnService.prepare → если нужно, покажет системный диалог «VPN-подключение».
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            FenmeRaService.start(this)
        } else {
            uiError = getString(R.string.err_vpn_denied)
        }
    }

    /**
     * The result is ignored, so the app runs the same whether or not notifications are allowed.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(applicationContext)
        requestNotificationPermissionIfNeeded()

        // Подгружаем сохранённое состояние.
        lifecycleScope.launch {
            // first() takes one snapshot of each flow, so later Prefs changes are not observed;
            // this screen updates the fields itself whenever it writes.
            uiToken = prefs.token.first()
            uiExpiry = prefs.expiryEpoch.first()
            uiSplit = prefs.splitRouting.first()
        }

        setContent {
            ShkvalTheme {
                MainScreen(
                    state = uiState,
                    activeServer = uiServer,
                    errorText = uiError,
                    token = uiToken,
                    expiryEpoch = uiExpiry,
                    splitRouting = uiSplit,
                    busy = uiBusy,
                    onToggle = ::toggleVpn,
                    onSaveToken = ::saveToken,
                    onRefresh = ::refreshSubscription,
                    onSplitChange = ::setSplit,
                    onSupport = ::openSupport
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Adding and removing the listener with the visible lifecycle keeps the holder from
        // referencing a stopped activity; state changes while stopped are missed, and nothing here
        // re-reads the state on start.
        VpnStateHolder.addListener(stateListener)
    }

    override fun onStop() {
        VpnStateHolder.removeListener(stateListener)
        super.onStop()
    }

    // ------------------------------------------------------------------------
    // VPN
    // ------------------------------------------------------------------------

    private fun toggleVpn() {
        // Only Connected leads to stop; every other state, including one still connecting, takes
        // the connect path.
        if (uiState == VpnState.Connected) {
            FenmeRaService.stop(this)
            return
        }
        // Connect: проверяем permission на VPN.
        uiError = ""
        // prepare returns null once consent was already given, so the service starts directly;
        // otherwise the dialog result arrives in vpnPermission.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            vpnPermission.launch(prepare)
        } else {
            FenmeRaService.start(this)
        }
    }

    // ------------------------------------------------------------------------
    // Token / subscription
    // ------------------------------------------------------------------------

    private fun saveToken(raw: String) {
        val normalized = TokenNormalizer.normalize(raw)
        // An empty result after normalization is rejected locally, without a network call.
        if (normalized.isEmpty()) {
            uiError = getString(R.string.token_empty)
            return
        }
        uiBusy = true
        uiError = ""
        lifecycleScope.launch {
            // The token and subscription are stored only after a successful fetch, so a rejected
            // token never replaces the saved one; uiBusy is cleared after either branch.
            when (val res = SubscriptionRepository.fetch(normalized)) {
                is SubResult.Ok -> {
                    prefs.setToken(normalized)
                    prefs.setSubscription(res.body, res.expiry)
                    uiToken = normalized
                    uiExpiry = res.expiry
                    uiError = ""
                }
                is SubResult.Error -> {
                    uiError = translateError(res.message)
                }
            }
            uiBusy = false
        }
    }

    private fun refreshSubscription() {
        val tok = uiToken
        // With no saved token there is nothing to refresh, and the busy flag is never set.
        if (tok.isBlank()) return
        uiBusy = true
        lifecycleScope.launch {
            when (val res = SubscriptionRepository.fetch(tok)) {
                is SubResult.Ok -> {
                    // A refresh keeps the existing token and only replaces the body and expiry.
                    prefs.setSubscription(res.body, res.expiry)
                    uiExpiry = res.expiry
                    uiError = ""
                }
                is SubResult.Error -> uiError = translateError(res.message)
            }
            uiBusy = false
        }
    }

    private fun setSplit(v: Boolean) {
        // The UI changes at once, while saving runs asynchronously.
        uiSplit = v
        lifecycleScope.launch { prefs.setSplitRouting(v) }
    }

    private fun openSupport() {
        // runCatching absorbs the failure when no app can open the link.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/"))
            )
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Maps internal codes to localized strings, several sharing one message: "http_500" gives
     * err_sub_fetch, "Read timeout" matches "timeout" ignoring case and gives err_no_network, and
     * unknown codes are shown as they are. Empty maps to empty, so clearing an error clears the
     * text.
     */
    private fun translateError(code: String): String {
        return when (code) {
            "" -> ""
            "bad_token" -> getString(R.string.token_bad_format)
            "not_found" -> getString(R.string.token_invalid)
            "no_servers" -> getString(R.string.err_sub_fetch)
            "tun_failed" -> getString(R.string.err_vpn_denied)
            "all_servers_failed" -> "Не удалось подключиться ни к одному серверу"
            "empty_token" -> getString(R.string.token_empty)
            else -> when {
                code.startsWith("http_") -> getString(R.string.err_sub_fetch)
                code.contains("Unable to resolve host", true) -> getString(R.string.err_no_network)
                code.contains("timeout", true) -> getString(R.string.err_no_network)
                else -> code
            }
        }
    }
}
