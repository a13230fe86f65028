package ru.fenmera.app.vpn

/**
 * In-process state shared between [FenmeRaService] and the UI.
 * The service writes here; listeners observe via [addListener].
 */
object VpnStateHolder {
  @Volatile var state: VpnState = VpnState.Disconnected
    private set
  @Volatile var lastError: String = ""
    private set
  @Volatile var activeServer: String = ""
    private set

  private val listeners = mutableSetOf<(VpnState) -> Unit>()

  @Synchronized
  fun update(newState: VpnState, error: String = "", server: String = activeServer) {
    state = newState
    lastError = error
    activeServer = server
    // Iterate over a copy so a listener may remove itself during the callback.
    listeners.toList().forEach { it(newState) }
  }

  @Synchronized
  fun addListener(l: (VpnState) -> Unit) {
    listeners.add(l)
    // New listeners get the current state at once, so the UI never waits for the next change.
    l(state)
  }

  @Synchronized
  fun removeListener(l: (VpnState) -> Unit) {
    listeners.remove(l)
  }
}
