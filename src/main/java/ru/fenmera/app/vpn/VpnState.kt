/*
 * Lists the states FenmeRaService publishes through VpnStateHolder to its listeners.
 */
package ru.fenmera.app.vpn

enum class VpnState { Disconnected, Connecting, Connected, Error }
