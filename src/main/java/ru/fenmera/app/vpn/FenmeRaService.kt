package ru.fenmera.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import libXray.DialerController
import ru.fenmera.app.MainActivity
import ru.fenmera.app.R
import ru.fenmera.app.core.RoutingRules
import ru.fenmera.app.core.XrayConfigBuilder
import ru.fenmera.app.core.XrayCore
import ru.fenmera.app.data.Prefs
import ru.fenmera.app.data.SubscriptionParser

/**
 * Foreground VpnService. Owns the TUN fd end-to-end:
 *
 *   1. establish a TUN interface
 *   2. register a DialerController (so libxray can call protect() on every
 *      outbound socket)
 *   3. render the config and call XrayCore.run()
 *   4. update VpnStateHolder; the UI binds to those events.
 *
 * The service tries the fail-over chain (first server, then the rest) before
 * giving up.
 */
class FenmeRaService : VpnService() {

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var tunFd: ParcelFileDescriptor? = null
  private var connectJob: Job? = null

  // libxray calls this on every socket it opens so the system can route it
  // outside the TUN. Without `protect()`, sockets opened by xray would loop
  // through our own VPN and be mangled into oblivion.
  private val dialer = DialerController { fd: Long ->
    try {
      protect(fd.toInt())
    } catch (e: Exception) {
      Log.w(TAG, "protect($fd) failed", e)
      // Returning false tells libxray the socket could not be protected rather than letting the
      // exception cross into native code.
      false
    }
  }

  override fun onCreate() {
    super.onCreate()
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Disconnect may arrive via startService without startForeground being called; shutdown
    // stops the service before any foreground deadline matters.
    if (intent?.action == ACTION_DISCONNECT) { shutdown(); return START_NOT_STICKY }
    // Must run promptly after startForegroundService on O+, before the slow connect work, or the
    // system kills the service.
    startForeground(NOTIF_ID, buildNotification(getString(R.string.notif_connecting)))
    VpnStateHolder.update(VpnState.Connecting)
    // A CONNECT while an attempt is running leaves it to that attempt, so only one connect() holds
    // tunFd.
    if (connectJob?.isActive != true) connectJob = scope.launch { connect() }
    // START_STICKY restarts with a null intent, which falls into the connect branch.
    return START_STICKY
  }

  private suspend fun connect() {
    val prefs = Prefs(applicationContext)
    val cachedLinks = prefs.cachedLinks.first()
    val splitRouting = prefs.splitRouting.first()

    val servers = SubscriptionParser.parse(cachedLinks)
    if (servers.isEmpty()) { fail("no_servers"); return }

    for (server in servers) {
      Log.i(TAG, "trying ${server.displayName} ${server.host}:${server.port} (${server.network})")
      // Any TUN left from the previous attempt is closed inside establishTun, so each server in
      // the loop gets a fresh fd; a failure here ends the whole chain, not just this server.
      // Each step that opens something checks for cancellation under the lock that teardown takes,
      // so a disconnect either stops the attempt here or comes after and closes what it opened.
      val fd = synchronized(this) { coroutineContext.ensureActive(); establishTun() }
        ?: run { fail("tun_failed"); return }

      // serverIpForDirect must be a literal IPv4 address, so a hostname is resolved first; one with
      // no IPv4 address is passed as it is.
      val cfg = XrayConfigBuilder.build(
        server = server,
        tunFd = fd.fd,
        splitRouting = splitRouting,
        serverIpForDirect = runCatching {
          InetAddress.getAllByName(server.host).first { it is Inet4Address }.hostAddress
        }.getOrDefault(server.host),
      )

      // Dry-run the config before run() so a bad server only costs a closed TUN and a move to the
      // next one.
      val test = XrayCore.test(cfg)
      if (!test.success) {
        Log.w(TAG, "config rejected: ${test.error}")
        closeTun()
        continue
      }

      // The dialer must be registered before run(), or sockets xray opens at startup are not
      // protected and loop back into the TUN.
      XrayCore.registerDialerController(dialer)
      XrayCore.setDns(dialer, "1.1.1.1:53")
      val r = synchronized(this) { coroutineContext.ensureActive(); XrayCore.run(cfg) }
      if (!r.success) {
        Log.w(TAG, "run failed: ${r.error}")
        // Undo setDns before retrying so the next server starts from a clean resolver state.
        XrayCore.resetDns()
        closeTun()
        continue
      }
      synchronized(this) {
        coroutineContext.ensureActive()
        VpnStateHolder.update(VpnState.Connected, server = server.displayName)
        updateNotification(getString(R.string.notif_connected))
      }
      Log.i(TAG, "connected via ${server.displayName}")
      return
    }
    fail("all_servers_failed")
  }

  private fun establishTun(): ParcelFileDescriptor? {
    closeTun()
    return try {
      val builder = Builder()
        .setSession(getString(R.string.app_name))
        .setMtu(RoutingRules.TUN_MTU)
        .addAddress(RoutingRules.TUN_ADDRESS, RoutingRules.TUN_PREFIX)
        .addDnsServer("1.1.1.1")
        .addDnsServer(RoutingRules.DOMESTIC_DNS)
        .addRoute("0.0.0.0", 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
      // Excludes this app's own traffic from the TUN; wrapped because addDisallowedApplication
      // throws if the package name is not found.
      runCatching { builder.addDisallowedApplication(packageName) }
      // establish() returns null when VPN permission is not granted; tunFd then stays null and the
      // caller treats it as tun_failed.
      builder.establish().also { tunFd = it }
    } catch (e: Exception) {
      Log.e(TAG, "establish() failed", e)
      null
    }
  }

  private fun fail(reason: String) {
    Log.e(TAG, "connect failed: $reason")
    VpnStateHolder.update(VpnState.Error, reason)
    shutdown()
  }

  /**
   * Called from the disconnect action, fail() and onRevoke, so every step tolerates running with
   * nothing started: stop() is guarded and closeTun() is a no-op on a null fd.
   */
  private fun shutdown() = synchronized(this) {
    connectJob?.cancel()
    runCatching { XrayCore.stop() }
    XrayCore.resetDns()
    closeTun()
    VpnStateHolder.update(VpnState.Disconnected)
    // Removes the notification too; with the sticky connecting/connected notice kept, the user
    // could see a stale state.
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun closeTun() {
    runCatching { tunFd?.close() }
    tunFd = null
  }

  override fun onRevoke() {
    Log.i(TAG, "onRevoke — VPN permission withdrawn")
    shutdown()
    super.onRevoke()
  }

  override fun onDestroy() {
    // Cancel first so a connect() still looping over servers cannot reopen a TUN after teardown.
    scope.cancel()
    synchronized(this) {
      runCatching { XrayCore.stop() }
      closeTun()
    }
    super.onDestroy()
  }

  // --- Notification ---

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java)
    // Skip if it exists so channel settings the user changed are not overwritten.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    nm.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notif_channel_name),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = getString(R.string.notif_channel_desc)
        setShowBadge(false)
      }
    )
  }

  private fun buildNotification(text: String): Notification {
    val openApp = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Request code 1 keeps this PendingIntent distinct from the activity one at code 0.
    val disconnect = PendingIntent.getService(
      this, 1,
      Intent(this, FenmeRaService::class.java).setAction(ACTION_DISCONNECT),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    return builder
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentIntent(openApp)
      .setOngoing(true)
      .addAction(Notification.Action.Builder(null, getString(R.string.disconnect), disconnect).build())
      .build()
  }

  private fun updateNotification(text: String) {
    getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
  }

  companion object {
    const val ACTION_DISCONNECT = "ru.fenmera.app.DISCONNECT"
    const val ACTION_CONNECT = "ru.fenmera.app.CONNECT"
    private const val NOTIF_ID = 1
    private const val CHANNEL_ID = "shkval_vpn"
    private const val TAG = "FenmeRa"

    fun start(ctx: Context) {
      val i = Intent(ctx, FenmeRaService::class.java).setAction(ACTION_CONNECT)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
      else ctx.startService(i)
    }

    fun stop(ctx: Context) {
      ctx.startService(
        Intent(ctx, FenmeRaService::class.java).setAction(ACTION_DISCONNECT)
      )
    }
  }
}
